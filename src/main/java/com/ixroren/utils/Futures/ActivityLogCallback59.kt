/*
 * Splits a future's outcome between a success action on a weakly held target and a log entry for
 * failures, gated by whether a second weak referent is still alive.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture
import java.lang.ref.WeakReference

@Suppress("UNCHECKED_CAST")
internal class ActivityLogCallback59<TAny>(
        private val failureActivityRef: WeakReference<*>,
        private val successActivityRef: WeakReference<TAny>,
        private val onSuccessAction: (TAny, Any) -> Unit)
    : ListenableFuture.Callback<Any?> {

    override fun onSuccess(result: Any?) {
        if (result != null) {
            // If the success target is gone the result is ignored, and nothing is logged in its
            // place.
            val t = successActivityRef.get()
            if (t != null)
                onSuccessAction(t, result)
        } else {
            val throwable = NullPointerException("Non-null result expected, but result was null")
            // Null results are logged, never passed to the success action.
            val failureActivity: Any? = failureActivityRef.get()
            if (failureActivity != null) {
                log.error("Failure: ", throwable)
            }
        }
    }

    override fun onFailure(error: Throwable) {
        val failureActivity: Any? = failureActivityRef.get()
        if (failureActivity != null) {
            log.error("Failure: ", error)
        }
    }
}
