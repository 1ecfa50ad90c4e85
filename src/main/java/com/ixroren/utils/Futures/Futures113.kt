/*
 * Routes a ListenableFuture's outcome to handlers that also receive the object held by a
 * WeakReference, so the callback does not keep that object reachable. A null result goes to the
 * failure handler as a NullPointerException.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

import java.lang.ref.WeakReference

class Futures113<T : Any>(private val failureActivityRef:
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
     * Once the referent has been collected, the error is dropped silently.
     */
    override fun onFailure(error: Throwable) {
        failureActivityRef.get()?.let {
            onFailureHandler(it, error)
        }
    }

}
