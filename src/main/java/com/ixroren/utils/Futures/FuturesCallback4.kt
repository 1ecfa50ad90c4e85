/*
 * Forwards a future's outcome to two strongly held handlers: a non-null result becomes the success
 * handler's receiver, and a null result or an error reaches the failure handler.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

class FuturesCallback4<T : Any>(private val failureHandler: Throwable?.() -> Unit, private val successHandler: T.() -> Unit) : ListenableFuture.Callback<T> {
    override fun onSuccess(result: T?) {
        // Null is reported as a NullPointerException rather than passed on as a result.
        if (result == null) {
            failureHandler(NullPointerException("Non-null result expected, but result was null"))
        } else {
            result.successHandler()
        }
    }

    override fun onFailure(error: Throwable) {
        failureHandler(error)
    }
}
