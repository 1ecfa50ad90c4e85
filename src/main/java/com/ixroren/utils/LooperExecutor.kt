package com.ixroren.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * Runs commands on the given looper's thread, running them inline when the caller is already on
 * that thread.
 */
class LooperExecutor(private val looper: Looper) : Executor {
  private val handler = Handler(looper)

  private fun isLooperThread(): Boolean {
    return Thread.currentThread() == looper.thread
  }

  override fun execute(command: Runnable) {
    // Running inline keeps ordering synchronous for looper-thread callers; posting from there
    // would defer the command behind queued messages.
    if (isLooperThread()) {
      command.run()
    } else {
      handler.post(command)
    }
  }

  /** Posts the command to the looper even if it is currently in the looper thread. */
  fun executeLater(command: Runnable) {
    handler.post(command)
  }

  /** Posts the command to the looper even if it is currently in the looper thread. */
  fun executeLater(command: () -> Unit) = executeLater(Runnable(command))

  /** Posts the command to the looper for the given time into the future. */
  fun executeLater(delay: Duration, command: () -> Unit) = executeLater(delay, Runnable(command))

  /** Posts the command to the looper for the given time into the future. */
  fun executeLater(delay: Duration, command: Runnable) {
    // Delay is truncated to whole milliseconds, so a sub-millisecond duration posts with zero
    // delay.
    handler.postDelayed(command, delay.toMillis())
  }
}
