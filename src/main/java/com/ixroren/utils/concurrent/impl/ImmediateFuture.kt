package com.ixroren.utils.concurrent.impl

import com.ixroren.infra.createLogger
import com.ixroren.utils.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * An abstraction for an already created [Future] result.
 *
 * @param T result type parameter
 */
abstract class ImmediateFuture<T> private constructor() : ListenableFuture<T> {

    override fun addListener(listener: Runnable, executor: Executor) {
        try {
            // The result is already available, so the listener is handed to the executor at once
            // instead of being queued; a direct executor runs it on the calling thread.
            executor.execute(listener)
        } catch (e: RuntimeException) {
            // A rejecting or failing executor is logged rather than rethrown, so one bad listener
            // cannot break the caller registering it.
            log.error("RuntimeException while executing runnable " + listener
                    + " with executor " + executor, e)
        }

    }

    abstract override fun get(): T

    /**
     * Never blocks: the value exists already, so timeout and unit are ignored and no
     * TimeoutException is possible.
     */
    override fun get(timeout: Long, unit: TimeUnit?): T {
        return get()
    }

    /**
     * A completed future cannot be cancelled, so this always reports false, even for the cancelled
     * variant.
     */
    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        return false
    }

    override fun isCancelled(): Boolean {
        return false
    }

    override fun isDone(): Boolean {
        return true
    }

    companion object {
        val log by lazy {
            createLogger(ImmediateFuture::class.java)
        }

        /**
         * Returns a [ListenableFuture] conveying the supplied value as
         * its result.
         *
         * @param value the value to be conveyed by the [ListenableFuture]
         * @return a [ListenableFuture] containing the supplied value
         */
        fun <T> success(value: T): ListenableFuture<T> {
            return object : ImmediateFuture<T>() {
                override fun get(): T {
                    return value
                }
            }
        }

        /**
         * Returns a [ListenableFuture] conveying the given
         * throwable as its result, wrapped in an [ExecutionException].
         *
         * @param thrown the throwable to be conveyed by the [ListenableFuture]
         * @return a [ListenableFuture] containing the supplied exception
         */
        fun <T> failure(thrown: Throwable): ListenableFuture<T> {
            return object : ImmediateFuture<T>() {
                override fun get(): T {
                    // Each call throws a new ExecutionException wrapping the same throwable,
                    // matching the blocking-get contract for failed tasks.
                    throw ExecutionException(thrown)
                }
            }
        }

        /**
         * Returns a [ListenableFuture] which has been cancelled due to
         * a [CancellationException].
         *
         * @return A cancelled [ListenableFuture]
         */
        fun <T> cancelled(): ListenableFuture<T> {
            return object : ImmediateFuture<T>() {
                val failure: CancellationException

                init {
                    this.failure = CancellationException("Cancelled task.")
                }

                override fun get(): T {
                    // Each call throws a fresh exception whose cause is the single instance
                    // created at construction, so every caller gets its own stack trace while all
                    // share one cause.
                    throw CancellationException("Task was cancelled.").initCause(failure)
                }

                override fun isCancelled(): Boolean {
                    return true
                }
            }
        }

    }
}
