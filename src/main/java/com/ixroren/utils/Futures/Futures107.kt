/*
 * Hands non-null results of a ListenableFuture, with the object behind successActivityRef, to
 * onSuccessHandler. Failures and null results are written to Futures.log at error level, but only
 * while failureActivityRef still holds its object.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

import java.lang.ref.WeakReference

class Futures107<T : Any>(private val failureActivityRef:
                                   WeakReference<T>,
                                   private val successActivityRef: WeakReference<T>,
                                   private val onSuccessHandler: (T, Any) -> Unit) : ListenableFuture.Callback<Any?> {

    override fun onSuccess(result: Any?) {
        if (result != null) {
            successActivityRef.get()?.let { onSuccessHandler(it, result) }
        } else {
            val exception = NullPointerException("Non-null result expected, but result was null")
            // The failure reference acts only as a gate for logging; its object is never passed
            // anywhere.
            if (failureActivityRef.get() != null) Futures.log.error("Failure: ", exception)
        }
    }

    override fun onFailure(error: Throwable) {
        if (failureActivityRef.get() != null) Futures.log.error("Failure: ", error)
    }
}
