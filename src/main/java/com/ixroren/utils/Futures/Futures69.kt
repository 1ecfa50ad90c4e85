package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture
import java.lang.ref.WeakReference

// Delivers the result to a weakly held activity; failures are only logged while it is still alive.
class Futures69<T, V : Any>(
        private val failureActivityRef: WeakReference<V>,
        private val successActivityRef: WeakReference<V>,
        private val onSuccess: V.(T) -> Unit
) : ListenableFuture.Callback<T> {
    /**
     * Does nothing once the failure activity has been collected, so late errors are dropped
     * silently.
     */
    override fun onFailure(error: Throwable) {
        failureActivityRef.get()?.apply { log.error("Failure: ", error) }
    }

    override fun onSuccess(result: T?) {
        if (result != null) {
            successActivityRef.get()?.run { onSuccess.invoke(this, result) }
        } else {
            // A null result is routed to onFailure, so it is logged only while the failure
            // activity is alive.
            onFailure(NullPointerException("Non-null result expected, but result was null"))
        }
    }
}
