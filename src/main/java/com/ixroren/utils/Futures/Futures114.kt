/*
 * Adapts a future callback to weakly held targets: a non-null result goes with its target to
 * onSuccess, and an error or null result goes to onFailure. A cleared reference silently drops the
 * call.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture
import java.lang.ref.WeakReference

class Futures114<T, R> constructor(private val activityRef: WeakReference<T>, private val onFailure: (T, Throwable) -> Unit, private val activityRef1: WeakReference<T>, private val onSuccess: (T, R) -> Unit) : ListenableFuture.Callback<R> {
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
            // Null results are routed as failures.
            val error = NullPointerException("Non-null result expected, but result was null")
            activityRef.get()?.apply {
                onFailure(this, error)
            }
        }
    }
}
