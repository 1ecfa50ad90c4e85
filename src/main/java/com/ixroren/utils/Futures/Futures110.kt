/*
 * Delivers a ListenableFuture's outcome to two handlers, each given the object behind its own
 * WeakReference; if that object has been collected, the event is dropped. A null result becomes a
 * NullPointerException for the failure handler.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

import java.lang.ref.WeakReference

class Futures110<T : Any>(private val failureActivityRef:
WeakReference<T>, private val onFailureHandler: (T, Throwable) -> Unit,
                                   private val successActivityRef: WeakReference<T>, private val
                                   onSuccessHandler: (T, Any) -> Unit)
    : ListenableFuture.Callback<Any?> {

    override fun onSuccess(result: Any?) {
        if (result != null) {
            successActivityRef.get()?.let { onSuccessHandler(it, result) }
        } else {
            // Built even when the failure referent is gone, in which case it is discarded unused.
            val exception = NullPointerException("Non-null result expected, but result was null")
            failureActivityRef.get()?.let { onFailureHandler(it, exception) }
        }
    }

    override fun onFailure(error: Throwable) {
        failureActivityRef.get()?.let {
            onFailureHandler(it, error)
        }
    }

}
