/*
 * Routes a ListenableFuture's outcome to two lambdas; a null result goes to the failure handler as
 * a NullPointerException, so onSuccessHandler only ever receives non-null values.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

class Futures10(private val onFailureHandler: (Throwable) -> Unit, private val onSuccessHandler: (Any) -> Unit) : ListenableFuture.Callback<Any?> {
    override fun onFailure(error: Throwable) = onFailureHandler(error)

    override fun onSuccess(result: Any?) {
        if (result != null) {
            onSuccessHandler(result)
        } else {
            onFailureHandler(NullPointerException("Non-null result expected, but result was null"))
        }
    }
}
