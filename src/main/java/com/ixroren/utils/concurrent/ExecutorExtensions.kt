package com.ixroren.utils.concurrent

import com.ixroren.utils.Duration
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor

fun ScheduledThreadPoolExecutor.scheduleAtFixedRate(runnable: Runnable,
                                                    period: Duration,
                                                    startNow: Boolean = false): ScheduledFuture<*> {

  // Initial delay is 0 when startNow is set, otherwise one period. For example, a 5 second period
  // with startNow false first runs after 5 seconds and then every 5 seconds.
  return scheduleAtFixedRate(
    runnable,
    if (startNow) 0 else period.length,
    period.length,
    period.unit)

}
