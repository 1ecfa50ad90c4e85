package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture
import java.lang.ref.WeakReference

// Delivers the result or the failure to a weakly held activity, nothing once it has been collected.
class Futures70<T, V : Any>(
        private val failureActivityRef: WeakReference<V>,
        private val onFailure: V.(Throwable) -> Unit,
        private val successActivityRef: WeakReference<V>,
        private val onSuccess: V.(T) -> Unit
) : ListenableFuture.Callback<T> {
    /**
     * Uses its own reference, so failure delivery does not depend on the success activity still
     * being alive.
     */
    override fun onFailure(error: Throwable) {
        failureActivityRef.get()?.apply { onFailure.invoke(this, error) }
    }

    override fun onSuccess(result: T?) {
        if (result != null) {
            successActivityRef.get()?.run { onSuccess.invoke(this, result) }
        } else {
            // A null result counts as a failure; onSuccess never receives null.
            onFailure(NullPointerException("Non-null result expected, but result was null"))
        }
    }
}
