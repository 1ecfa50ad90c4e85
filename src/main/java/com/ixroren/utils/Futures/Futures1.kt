/*
 * Adapts a ListenableFuture callback to two plain lambdas; a null success result is not passed on
 * but sent to the failure handler as a NullPointerException.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

class Futures1(private val onFailureHandler: (Throwable) -> Unit, private val onSuccessHandler: ((Any?) -> Unit)) : ListenableFuture.Callback<Any?> {
    override fun onFailure(error: Throwable) = onFailureHandler(error)

    override fun onSuccess(result: Any?) {
        if (result != null) {
            onSuccessHandler(result)
        } else {
            onFailureHandler(NullPointerException("Non-null result expected, but result was null"))
        }
    }
}
