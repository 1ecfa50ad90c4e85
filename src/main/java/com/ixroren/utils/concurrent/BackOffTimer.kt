package com.ixroren.utils.concurrent

import java.util.concurrent.TimeUnit

/**
 * A Helper interface describing a timer to be used for exponential backoff
 */
interface BackOffTimer {

  /**
   * @return the next timeout.
   * *
   * @throws IllegalStateException if no other timeouts are available
   */
  fun nextTimeout(): Int

  /**
   * Reset back to initial timeout
   */
  fun reset()

  /**
   * Unit for the Int values returned by nextTimeout. Callers must read each timeout in this unit.
   */
  fun timeUnit(): TimeUnit

}
