/*
 * Invokes onSuccess with a non-null result. Failures and null results, the latter as a
 * NullPointerException, are only written to the log and reach no caller callback.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

class Futures13<R> constructor(private val onSuccess: (Any) -> Unit) : ListenableFuture.Callback<R> {
    override fun onFailure(error: Throwable) {
        log.error("Failure: ", error)
    }

    override fun onSuccess(result: R?) {
        if (result != null) {
            onSuccess.invoke(result)
        } else {
            val error = NullPointerException("Non-null result expected, but result was null")
            log.error("Failure: ", error)
        }
    }
}
