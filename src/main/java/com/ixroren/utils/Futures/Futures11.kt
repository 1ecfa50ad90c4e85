/*
 * Forwards non-null results of a ListenableFuture to onSuccessHandler; failures, and a null result
 * wrapped in a NullPointerException, are only logged at error level and never rethrown or passed
 * to any handler.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

class Futures11(private val onSuccessHandler: (Any) -> Unit) : ListenableFuture.Callback<Any?> {
    override fun onSuccess(result: Any?) {
        if (result != null) {
            onSuccessHandler(result)
        } else {
            val exception = NullPointerException("Non-null result expected, but result was null")
            log.error("Failure: ", exception)
        }
    }

    override fun onFailure(error: Throwable) {
        log.error("Failure: ", error)
    }
}
