/*
 * Passes non-null results of a ListenableFuture, together with the object behind
 * successActivityRef, to onSuccessHandler. Failures and null results are only logged at error
 * level, and only while failureActivityRef still holds its object.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

import java.lang.ref.WeakReference

class Futures102<T : Any>(private val failureActivityRef:
                                    WeakReference<T>,
                                   private val successActivityRef: WeakReference<T>,
                                   private val onSuccessHandler: (T, Any) -> Unit)
    : ListenableFuture.Callback<Any?> {

    override fun onSuccess(result: Any?) {
        if (result != null) {
            successActivityRef.get()?.let { onSuccessHandler(it, result) }
        } else {
            val exception = NullPointerException("Non-null result expected, but result was null")
            // The failure reference only gates logging; its object is never handed to any code.
            if (failureActivityRef.get() != null) log.error("Failure: ", exception)
        }
    }

    override fun onFailure(error: Throwable) {
        if (failureActivityRef.get() != null) log.error("Failure: ", error)
    }
}
