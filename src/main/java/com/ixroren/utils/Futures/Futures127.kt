/*
 * Completes promises from a future's outcome. A non-null result goes straight to receiver, while
 * an error or null result is passed to recovery and its outcome, wrapped in Try, completes
 * promise.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.Try
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.concurrent.Promise

class Futures127<T, R> constructor(private val promise: Promise<R>, private val recovery: (Throwable) -> R, private val receiver: Promise<R>) : ListenableFuture.Callback<R> {
    override fun onFailure(error: Throwable) {
        promise.complete(Try<R> { recovery(error) })
    }

    override fun onSuccess(result: R?) {
        if (result != null) {
            receiver.complete(result)
        } else {
            val error = NullPointerException("Non-null result expected, but result was null")
            promise.complete(Try<R> { recovery(error) })
        }
    }
}
