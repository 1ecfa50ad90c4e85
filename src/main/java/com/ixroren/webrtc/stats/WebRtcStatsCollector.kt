/*
 * Polls a peer connection for legacy stats every five seconds on a single background thread and
 * publishes each result as an observable list. `start` clears the old list and replaces any
 * earlier schedule, and `stop` cancels the current one. Each tick only requests stats, and the
 * list is updated when WebRTC calls back `onComplete`.
 */
package com.ixroren.webrtc.stats

import com.ixroren.utils.RxVal
import com.ixroren.utils.RxVar
import com.ixroren.utils.concurrent.scheduleAtFixedRate
import com.ixroren.utils.seconds
import org.webrtc.PeerConnection
import org.webrtc.StatsObserver
import org.webrtc.StatsReport
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicReference

class WebRtcStatsCollector {

    /**
     * With one thread, stats requests never overlap each other.
     */
    private val statsExecutor = ScheduledThreadPoolExecutor(1)
    private val scheduledFuture = AtomicReference<ScheduledFuture<*>?>()
    private val lastStatsReports = RxVar<List<StatsReport>>(emptyList())

    val lastReport: RxVal<List<StatsReport>> get() = lastStatsReports

    fun start(peerConnection: PeerConnection) {
        // The list is cleared so that readers do not see the previous connection's reports while
        // the first new callback is pending.
        lastStatsReports.value = emptyList()

        val newFuture = statsExecutor.scheduleAtFixedRate(
            runnable = StatsCollector(peerConnection, lastStatsReports::value.setter),
            period = STATS_TIMER_INTERVAL,
            restartOnError = true
        )
        // The atomic swap cancels the previous future. Calling `start` twice leaves only the
        // newest connection being polled.
        scheduledFuture.disposeAndSet(newFuture)
    }


    companion object {

        private val STATS_TIMER_INTERVAL = 5.seconds

        private class StatsCollector(
            private val peerConnection: PeerConnection,
            private val statsSink: (List<StatsReport>) -> Unit
        ) : Runnable, StatsObserver {

            override fun run() {
                peerConnection.getStats(this, null)
            }

            override fun onComplete(statsReports: Array<StatsReport>) = statsSink(statsReports.toList())
        }

        private fun ScheduledFuture<*>?.dispose() {
            if (this != null && !isCancelled) {
                // `cancel(false)` lets a run that is already in progress finish instead of
                // interrupting it.
                cancel(false)
            }
        }

        private fun AtomicReference<ScheduledFuture<*>?>.disposeAndSet(newValue: ScheduledFuture<*>?) {
            getAndSet(newValue).dispose()
        }
    }

    fun stop() {
        // The future is replaced with null, so calling `stop` again finds nothing to cancel.
        scheduledFuture.disposeAndSet(null)
    }

}
