/*
 * Reads legacy WebRTC stats reports, either dumping every name/value pair to a logger at warn
 * level or pulling packet counters out of the first "ssrc" report into a `PacketLoss`. Both
 * functions take the same report list, such as the one the collector stores.
 */
package com.ixroren.webrtc.stats

import com.ixroren.infra.createLogger
import org.webrtc.StatsReport

object WebRtcStatsAnalyzer {

    private val SSRC_REPORT = "ssrc"

    private fun List<StatsReport>.ssrcReport() = firstOrNull { it.type == SSRC_REPORT }

    /**
     * If a name repeats, `toMap` keeps the later value.
     */
    private fun StatsReport.getStatsMap() = values.map { it.name to it.value }.toMap()

    fun writeCallStats(stats: List<StatsReport>) {
        val logger = createLogger("WebRTC")
        stats.forEach { rep ->
            with(rep) {
                val statsStr = values
                    .map { "  - ${it.name}: ${it.value}" }
                    .joinToString("\n")
                logger.warn("Report id: '${id}', type: '${type}', stats:\n${statsStr}")
            }
        }
    }

    /**
     * Only the first "ssrc" report is read. The result is null when there is no such report or
     * either counter is missing. A counter that is present but not an integer string makes `toInt`
     * throw `NumberFormatException`.
     */
    fun getPacketLoss(stats: List<StatsReport>): PacketLoss? {
        return stats.ssrcReport()?.run {
            val statsMap = getStatsMap()
            val received = statsMap["packetsReceived"]
            val lost = statsMap["packetsLost"]

            when {
                received == null || lost == null -> null
                else -> PacketLoss(received.toInt(), lost.toInt())
            }
        }
    }
}
