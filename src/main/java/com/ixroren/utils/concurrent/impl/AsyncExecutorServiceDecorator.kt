package com.ixroren.utils.concurrent.impl

import com.ixroren.utils.concurrent.AsyncExecutorService
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/**
 * Runs the tasks on the wrapped service; submit returns ListenableFutureTask futures and shutdown
 * and termination stay with the wrapped service.
 */
class AsyncExecutorServiceDecorator private constructor(private val delegate: ExecutorService) : AbstractAsyncExecutorService() {

    /**
     * Commands go straight to the delegate. Only submit goes through the base class's wrapping.
     */
    override fun execute(command: Runnable) = delegate.execute(command)

    override fun shutdown() = delegate.shutdown()

    override fun shutdownNow(): MutableList<Runnable> = delegate.shutdownNow()

    override fun isShutdown() = delegate.isShutdown

    override fun isTerminated() = delegate.isTerminated

    override fun awaitTermination(timeout: Long, unit: TimeUnit) = delegate.awaitTermination(timeout, unit)

    companion object {
        // Returns the interface type, so callers depend only on AsyncExecutorService.
        fun create(executorService: ExecutorService): AsyncExecutorService = AsyncExecutorServiceDecorator(executorService)
    }
}
