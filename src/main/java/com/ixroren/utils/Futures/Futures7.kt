/*
 * Adapts a plain handler into a ListenableFuture callback whose handler never sees null.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

// Passes a non-null result on; failures and null results are logged.
class Futures7<V>(private val onSuccess: (V) -> Unit) : ListenableFuture.Callback<V> {
    override fun onFailure(error: Throwable) {
        log.error("Failure: ", error)
    }

    override fun onSuccess(result: V?) {
        if (result != null) {
            onSuccess.invoke(result)
        } else {
            // Null is logged as a NullPointerException directly, not via onFailure, giving the
            // same message onFailure would.
            log.error(
                    "Failure: ",
                    NullPointerException("Non-null result expected, but result was null")
            )
        }
    }
}
