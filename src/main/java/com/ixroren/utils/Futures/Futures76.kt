package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture
import java.lang.ref.WeakReference

// Maps the value through the weakly held activity; gives a cancelled future once it has been collected.
class Futures76<S, T, V : Any>(
        private val activityRef: WeakReference<V>,
        private val map: V.(S) -> ListenableFuture<T>
) : (S) -> ListenableFuture<T> {
    /**
     * The cancelled future lets downstream steps stop instead of running against a collected
     * activity.
     */
    override fun invoke(s: S): ListenableFuture<T> =
            activityRef.get()?.map(s) ?: cancelledFuture()
}
