/*
 * Defines a writable handle for a ListenableFuture. Every completion overload, cancel included,
 * ends in complete(Try), which each implementation maps onto its own future. Promise() and get()
 * both return a new ExecutionListPromise.
 */
package com.ixroren.utils.concurrent

import com.ixroren.utils.Try
import com.ixroren.utils.concurrent.impl.ExecutionListPromise
import java.util.concurrent.CancellationException

interface Promise<T> {

    val future: ListenableFuture<T>

    fun complete(result: Try<out T>)

    fun complete(result: T) {
        complete(Try.success(result))
    }

    fun completeWithError(error: Throwable) {
        complete(Try.failure(error))
    }

    /**
     * The promise stays pending until the other future's callback fires and passes its outcome on.
     * A null success value goes through the unchecked cast to T.
     */
    fun complete(futureResult: ListenableFuture<T>) {
        futureResult.addCallback(object : ListenableFuture.Callback<T> {

            override fun onSuccess(result: T?) {
                complete(result as T)
            }

            override fun onFailure(error: Throwable) {
                completeWithError(error)
            }
        })
    }

    /**
     * Cancels with interruption first, then reports a CancellationException through the normal
     * failure path.
     */
    fun cancel() {
        this.future.cancel(true)
        this.completeWithError(CancellationException())
    }

    companion object {

        operator fun <T> invoke(): Promise<T> {
            return get()
        }

        fun <T> get(): Promise<T> {
            return ExecutionListPromise()
        }
    }
}
