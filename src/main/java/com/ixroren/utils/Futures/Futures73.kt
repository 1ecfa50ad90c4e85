package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture
import java.lang.ref.WeakReference

// Maps the value through the weakly held activity; gives a cancelled future once it has been collected.
class Futures73<S, T, V : Any>(
        private val activityRef: WeakReference<V>,
        private val map: V.(S) -> T
) : (S) -> ListenableFuture<T> {
    override fun invoke(s: S): ListenableFuture<T> {
        // Read once into a local so the null check and the map call see the same activity.
        val activity = activityRef.get()
        // A synchronous map result is wrapped as an already completed future.
        return if (activity == null) cancelledFuture() else completedFuture(activity.map(s))
    }
}
