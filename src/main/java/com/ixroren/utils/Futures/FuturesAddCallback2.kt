/*
 * Routes a future's outcome to two plain functions: errors go straight to failureHandler, and
 * successes go to successHandler.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

internal class FuturesAddCallback2(
        private val failureHandler: (Throwable) -> Unit,
        private val successHandler: (Any?) -> Unit
) : ListenableFuture.Callback<Any?> {

    override fun onFailure(error: Throwable) = failureHandler(error)

    override fun onSuccess(result: Any?) {
        if (result != null) {
            successHandler(result)
        } else {
            // A null success is never passed on; it is reported as a NullPointerException failure
            // instead.
            failureHandler(NullPointerException("Non-null result expected, but result was null"))
        }
    }
}
