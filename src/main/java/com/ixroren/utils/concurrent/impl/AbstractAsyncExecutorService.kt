/*
 * Makes AbstractExecutorService produce ListenableFutures. Its submit builds tasks through
 * newTaskFor, so returning ListenableFutureTask there lets the submit overrides narrow the return
 * type by casting. Subclasses still supply execute and the lifecycle methods.
 */
package com.ixroren.utils.concurrent.impl

import com.ixroren.utils.concurrent.AsyncExecutorService
import com.ixroren.utils.concurrent.ListenableFuture
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.Callable
import java.util.concurrent.RunnableFuture

abstract class AbstractAsyncExecutorService : AbstractExecutorService(), AsyncExecutorService {

    override fun <T> newTaskFor(runnable: Runnable, value: T): RunnableFuture<T> {
        return ListenableFutureTask.create(runnable, value)
    }

    override fun <T> newTaskFor(callable: Callable<T>): RunnableFuture<T> {
        return ListenableFutureTask.create(callable)
    }

    override fun submit(task: Runnable): ListenableFuture<Unit> {
        // Unit is passed as the result, so a successful future yields Unit rather than null.
        return super.submit(task, Unit) as ListenableFuture<Unit>
    }

    override fun <T : Any?> submit(task: Runnable, result: T): ListenableFuture<T> {
        return super.submit(task, result) as ListenableFuture<T>
    }

    override fun <T : Any?> submit(task: Callable<T>): ListenableFuture<T> {
        return super.submit(task) as ListenableFuture<T>
    }
}
