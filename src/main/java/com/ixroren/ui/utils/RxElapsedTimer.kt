/*
 * Counts down from a fixed duration with the Android timer, publishing the remaining time and a
 * running flag as observable values. Each start replaces any timer already running, and cancel
 * stops it and marks the timer as not running.
 */
package com.ixroren.ui.utils

import android.os.CountDownTimer

import com.ixroren.utils.Duration
import com.ixroren.utils.RxVal
import com.ixroren.utils.RxVar
import com.ixroren.utils.millis

import java.util.concurrent.atomic.AtomicReference

class RxElapsedTimer(val duration: Duration, val tickInterval: Duration) {

    private var timerImpl = AtomicReference<CountDownTimer?>()

    /**
     * Holds the remaining time rather than the time passed: the full duration before start, then
     * each tick's remainder, then zero at finish.
     */
    private val elapsedImpl = RxVar(duration)

    val elapsed: RxVal<Duration> = elapsedImpl

    private val isRunningImpl = RxVar(false, true)

    val isRunning: RxVal<Boolean> = isRunningImpl

    fun start() {
        val timer = object : CountDownTimer(duration.toMillis(), tickInterval.toMillis()) {

            override fun onFinish() {
                // Clears the reference only if it still points at this timer.
                timerImpl.compareAndSet(this, null)
                elapsedImpl.value = Duration.zero
                isRunningImpl.value = false
            }

            override fun onTick(millisUntilFinished: Long) {
                elapsedImpl.value = millisUntilFinished.millis
            }
        }.start()
        val previous = timerImpl.getAndSet(timer)
        isRunningImpl.value = true
        previous?.cancel()
    }

    fun cancel() {
        val timer = timerImpl.getAndSet(null)
        isRunningImpl.value = false
        timer?.cancel()
    }
}
