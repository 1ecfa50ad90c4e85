/*
 * Binds a future-producing map to a weakly held target. If the target is gone or map returns null,
 * invoke yields a cancelled future.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture
import java.lang.ref.WeakReference

class Futures120<T, U, R> constructor(private val activityRef: WeakReference<T>, private val map: (T, U) -> ListenableFuture<R>?) : (U) -> ListenableFuture<R> {
    override fun invoke(v: U): ListenableFuture<R> {
        return activityRef.get()?.let { map(it, v) } ?: cancelledFuture()
    }
}
