package com.ixroren.utils.concurrent

import com.ixroren.infra.logger
import com.ixroren.utils.Duration
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor

private val log by logger("scheduleAtFixedRate")

fun ScheduledThreadPoolExecutor.scheduleAtFixedRate(runnable: Runnable,
                                                    period: Duration,
                                                    startNow: Boolean = false,
                                                    restartOnError: Boolean = false): ScheduledFuture<*> {

  // Initial delay is 0 when startNow is set, otherwise one period. For example, a 5 second period
  // with startNow false first runs after 5 seconds and then every 5 seconds.
  // A run that throws would stop the later runs; with restartOnError it is logged and they go on.
  return scheduleAtFixedRate(
    if (!restartOnError) runnable else Runnable {
      try { runnable.run() } catch (e: Exception) { log.error("Scheduled run failed", e) }
    },
    if (startNow) 0 else period.length,
    period.length,
    period.unit)

}
