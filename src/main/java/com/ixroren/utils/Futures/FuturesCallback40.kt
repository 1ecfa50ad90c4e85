/*
 * Delivers a non-null result to a handler on a weakly held receiver, and logs a null result or an
 * error through log.error only while failureActivityRef still yields an object.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture
import java.lang.ref.WeakReference

class FuturesCallback40<in T2 : Any, T : Any>(private val failureActivityRef: WeakReference<*>, private val successActivityRef: WeakReference<T2>, private val successHandler: T2.(T?) -> Unit) : ListenableFuture.Callback<T> {
    override fun onSuccess(result: T?) {
        if (result == null) {
            // failureActivityRef is used only as a liveness check; its referent is never passed
            // anywhere.
            if (failureActivityRef.get() != null) {
                log.error("Failure: ", NullPointerException("Non-null result expected, but result was null"))
            }
        } else {
            successActivityRef.get()?.successHandler(result)
        }
    }

    override fun onFailure(error: Throwable) {
        // Once the failure referent is collected, the error is dropped without logging.
        if (failureActivityRef.get() != null) {
            log.error("Failure: ", error)
        }
    }
}
