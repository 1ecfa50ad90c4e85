/*
 * Passes a future's non-null result to onSuccess along with the weakly held target, which is null
 * if that target has been collected. Errors and null results are only logged, whatever the
 * reference holds.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture
import java.lang.ref.WeakReference

class Futures115<T, R> constructor(private val activityRef: WeakReference<T>, private val onSuccess: (T?, R) -> Unit, private val activityRef1: WeakReference<T>) : ListenableFuture.Callback<R> {
    override fun onFailure(error: Throwable) {
        activityRef.get()
        log.error("Failure: ", error)
    }

    override fun onSuccess(result: R?) {
        if (result != null) {
            onSuccess(activityRef1.get(), result)
        } else {
            val error = NullPointerException("Non-null result expected, but result was null")
            activityRef.get()
            log.error("Failure: ", error)
        }
    }
}
