/*
 * Delivers a future's outcome to a success or failure action, each paired with a weakly referenced
 * target; nothing runs for a target that has already been collected.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture
import java.lang.ref.WeakReference

internal class ActivityFailureCallback53<in A, in TAny>(
        private val failureActivityRef: WeakReference<A>,
        private val onFailureAction: (A, Throwable) -> Unit,
        private val successActivityRef: WeakReference<TAny>,
        private val onSuccessAction: (TAny, Any) -> Unit)
    : ListenableFuture.Callback<Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(result: Any?) {
        if (result != null) {
            val t = successActivityRef.get()
            if (t != null)
                onSuccessAction(t, result)
        } else {
            // Null results are rerouted as this exception to the failure action, which therefore
            // also covers futures that completed with nothing.
            val throwable = NullPointerException("Non-null result expected, but result was null")
            val activity = failureActivityRef.get()
            if (activity != null) {
                onFailureAction(activity, throwable)
            }
        }
    }

    override fun onFailure(error: Throwable) {
        // The failure target is read afresh on each call, so an error arriving after it is
        // collected is simply lost.
        val activity = failureActivityRef.get()
        if (activity != null) {
            onFailureAction(activity, error)
        }
    }
}
