/*
 * Runs submitted work on the wrapped executor and returns the future of a Promise. The callable
 * runs inside Try, so a thrown exception completes the promise as a failure instead of escaping
 * the worker thread.
 */
package com.ixroren.utils.concurrent.rx

import com.ixroren.utils.Try
import com.ixroren.utils.concurrent.AsyncExecutorService
import com.ixroren.utils.concurrent.DelegatingExecutorService
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.concurrent.Promise
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RxExecutorService(
        private val delegate: ExecutorService
) : DelegatingExecutorService(delegate), AsyncExecutorService {

    override fun <T> submit(task: Callable<T>): ListenableFuture<T> {
        val promise = Promise<T>()
        execute {
            promise.complete(Try {
                task.call()
            })
        }
        return promise.future
    }

    override fun submit(task: Runnable): ListenableFuture<Unit> {
        // Runnable variants become callables with a fixed result, Unit here, and share the
        // Callable path.
        return submit(Executors.callable(task, Unit))
    }

    override fun <T> submit(task: Runnable, result: T): ListenableFuture<T> {
        return submit(Executors.callable(task, result))
    }
}
