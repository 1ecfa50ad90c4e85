/*
 * Passes a ListenableFuture's outcome to two handlers, each given the object behind its own
 * WeakReference, so pending work does not keep those objects alive. A null result reaches the
 * failure handler as a NullPointerException.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

import java.lang.ref.WeakReference

class Futures101<T : Any>(private val failureActivityRef:
WeakReference<T>, private val onFailureHandler: (T, Throwable) -> Unit,
private val successActivityRef: WeakReference<T>, private val
onSuccessHandler: (T, Any) -> Unit)
    : ListenableFuture.Callback<Any?> {

    override fun onSuccess(result: Any?) {
        if (result != null) {
            successActivityRef.get()?.let { onSuccessHandler(it, result) }
        } else {
            val exception = NullPointerException("Non-null result expected, but result was null")
            failureActivityRef.get()?.let { onFailureHandler(it, exception) }
        }
    }

    /**
     * If the referent is gone, the error is dropped silently.
     */
    override fun onFailure(error: Throwable) {
        failureActivityRef.get()?.let {
            onFailureHandler(it, error)
        }
    }

}
