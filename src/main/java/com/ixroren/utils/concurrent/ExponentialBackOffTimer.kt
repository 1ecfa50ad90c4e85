package com.ixroren.utils.concurrent

import java.util.concurrent.TimeUnit

/**
 * Timeouts start at initialTimeout and are multiplied by multiplier after each one, up to
 * maxTimeout (1, 2, 4, ... 60 seconds by default); the timer never runs out, it stays at the
 * maximum until reset.
 */
class ExponentialBackOffTimer(private val initialTimeout: Int = 1,
                              private val maxTimeout: Int = 60,
                              private val multiplier: Int = 2,
                              private val unit: TimeUnit = TimeUnit.SECONDS) : BackOffTimer {

    private var next = initialTimeout

    /**
     * Reading and advancing are done under one lock, so two threads never get the same step.
     */
    @Synchronized
    override fun nextTimeout(): Int {
        val timeout = next
        // Long arithmetic keeps timeout * multiplier from overflowing Int before the cap. With the
        // defaults the steps are 1, 2, 4, 8, 16, 32, 60, 60, ...
        next = minOf(maxTimeout.toLong(), timeout.toLong() * multiplier).toInt()
        return timeout
    }

    @Synchronized
    override fun reset() {
        next = initialTimeout
    }

    override fun timeUnit(): TimeUnit = unit
}
