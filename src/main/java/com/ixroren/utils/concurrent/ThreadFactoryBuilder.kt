/*
 * Builds a ThreadFactory by configuring one Factory instance in place. build() returns that same
 * instance, so setters called afterwards still change it. Any option left unset keeps the new
 * thread's default, which it takes from the thread calling newThread.
 */
package com.ixroren.utils.concurrent

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicLong

class ThreadFactoryBuilder {

    private val factory = Factory()

    fun setNameFormat(nameFormat: String): ThreadFactoryBuilder {
        // Formatting with a sample 0 makes a bad pattern throw IllegalFormatException here, before
        // it is stored.
        String.format(nameFormat, 0) // fail fast if the format is bad

        factory.nameFormat = nameFormat
        return this
    }

    fun setDaemon(isDaemon: Boolean): ThreadFactoryBuilder {
        factory.isDaemon = isDaemon

        return this
    }

    fun setPriority(priority: Int): ThreadFactoryBuilder {
        factory.priority = priority
        return this
    }

    fun build(): ThreadFactory {
        return factory
    }

    class Factory : ThreadFactory {

        private val count = AtomicLong(0)

        var nameFormat: String? = null
        var isDaemon: Boolean? = null
        var priority: Int? = null

        override fun newThread(runnable: Runnable): Thread {
            val thread = Thread(runnable)
            nameFormat?.let {
                // Every thread this factory makes shares the counter, so "worker-%d" gives
                // worker-0, then worker-1, and so on.
                thread.name = String.format(it, count.andIncrement)
            }
            isDaemon?.let { thread.isDaemon = it }
            // An out-of-range priority throws IllegalArgumentException here, when the thread is
            // created, not in setPriority.
            priority?.let { thread.priority = it }
            return thread
        }
    }
}
