/*
 * Reports only failures: a null result or an error goes to failureHandler, and a non-null result
 * is ignored.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

class FuturesCallback38<T: Any>( private val failureHandler: (Throwable?) -> Unit) : ListenableFuture.Callback<T> {
    override fun onSuccess(result: T?) {
        // The null case is wrapped in a NullPointerException, so the handler gets a non-null
        // Throwable on both failure paths.
        if (result == null) {
            failureHandler(NullPointerException("Non-null result expected, but result was null"))
        }
    }

    override fun onFailure(error: Throwable) {
        failureHandler(error)
    }
}
