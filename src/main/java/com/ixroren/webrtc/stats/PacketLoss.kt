/*
 * Pairs received and lost packet counts and derives their ratio, for example 10 lost over 200
 * received gives 0.05.
 */
package com.ixroren.webrtc.stats

data class PacketLoss(val packetsReceived: Int, val packetsLost: Int) {

    val lostPackagesRatio: Double
        get() = when {
            // If either count is zero or negative, the ratio is 0.0, which also avoids dividing by
            // zero.
            packetsReceived <= 0 || packetsLost <= 0 -> 0.0
            else -> (packetsLost.toDouble()) / (packetsReceived.toDouble())
        }
}
