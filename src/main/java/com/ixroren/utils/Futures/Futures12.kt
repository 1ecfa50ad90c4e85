/*
 * Wraps two plain lambdas as a future callback, with no target reference. A null result is turned
 * into a NullPointerException and sent to onFailure instead of onSuccess.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

class Futures12<R> constructor(private val onFailure: (Throwable) -> Unit, private val onSuccess: (Any) -> Unit) : ListenableFuture.Callback<R> {
    override fun onFailure(error: Throwable) {
        onFailure.invoke(error)
    }

    override fun onSuccess(result: R?) {
        if (result != null) {
            onSuccess.invoke(result)
        } else {
            onFailure.invoke(NullPointerException("Non-null result expected, but result was null"))
        }
    }
}
