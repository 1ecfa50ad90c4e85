/*
 * Bridges a future to two target-aware handlers. Each handler runs only if its weak reference
 * still yields a target, so outcomes arriving after collection are discarded.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture
import java.lang.ref.WeakReference

class Futures119<T, R> constructor(private val activityRef: WeakReference<T>, private val onFailure: (T, Throwable) -> Unit, private val activityRef1: WeakReference<T>, private val onSuccess: (T, R) -> Unit) : ListenableFuture.Callback<R> {
    override fun onFailure(error: Throwable) {
        activityRef.get()?.apply {
            onFailure(this, error)
        }
    }

    override fun onSuccess(result: R?) {
        if (result != null) {
            activityRef1.get()?.apply {
                onSuccess(this, result)
            }
        } else {
            // A null result is treated as an error rather than delivered.
            val error = NullPointerException("Non-null result expected, but result was null")
            activityRef.get()?.apply {
                onFailure(this, error)
            }
        }
    }
}
