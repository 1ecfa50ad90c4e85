/*
 * Forwards both outcomes of a future to callbacks and passes each the weakly held target, even
 * when it has been collected and is null. A null result reaches onFailure as a
 * NullPointerException.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture
import java.lang.ref.WeakReference

class Futures116<T, R> constructor(private val onFailure: (T?, Throwable) -> Unit, private val activityRef: WeakReference<T>, private val onSuccess: (T?, R) -> Unit, private val activityRef1: WeakReference<T>) : ListenableFuture.Callback<R> {
    override fun onFailure(error: Throwable) {
        onFailure(activityRef.get(), error)
    }

    override fun onSuccess(result: R?) {
        if (result != null) {
            onSuccess(activityRef1.get(), result)
        } else {
            val error = NullPointerException("Non-null result expected, but result was null")
            onFailure(activityRef.get(), error)
        }
    }
}
