/*
 * Binds a plain map to a weakly held target and wraps its value in a completed future. Once the
 * target is collected, it returns a cancelled future without calling map.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture
import java.lang.ref.WeakReference

class Futures121<T, U, R> constructor(private val activityRef: WeakReference<T>, private val map: (T, U) -> R) : (U) -> ListenableFuture<R> {
    override fun invoke(v: U): ListenableFuture<R> {
        val activity = activityRef.get()
        return if (activity == null) {
            cancelledFuture()
        } else completedFuture(map(activity, v))

    }
}
