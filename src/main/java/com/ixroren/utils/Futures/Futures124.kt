/*
 * Delivers a non-null result with the weakly held target to onSuccess. Errors, and null results
 * turned into NullPointerException, are logged only while the first reference still holds its
 * target, so a collected target silences them.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture
import java.lang.ref.WeakReference

class Futures124<T, R> constructor(private val activityRef: WeakReference<T>, private val activityRef1: WeakReference<T>, private val onSuccess: (T, R) -> Unit) : ListenableFuture.Callback<R> {
    override fun onFailure(error: Throwable) {
        if (activityRef.get() != null) {
            log.error("Failure: ", error)
        }
    }

    override fun onSuccess(result: R?) {
        if (result != null) {
            activityRef1.get()?.apply {
                onSuccess(this, result)
            }
        } else {
            val error = NullPointerException("Non-null result expected, but result was null")
            if (activityRef.get() != null) {
                log.error("Failure: ", error)
            }
        }
    }
}
