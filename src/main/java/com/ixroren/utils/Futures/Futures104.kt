/*
 * Maps a result through mapHandler into a completed future while the weakly held object is alive;
 * once it has been collected, a cancelled future is returned instead.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

import java.lang.ref.WeakReference

class Futures104<T : Any>(private val activityRef: WeakReference<T>, private val mapHandler: (T, Any?) -> Any?) : (Any?) -> ListenableFuture<*> {
    override fun invoke(result: Any?): ListenableFuture<*> {
        val act = activityRef.get()
        return if (act == null)  cancelledFuture<Any?>() else
            completedFuture(mapHandler(act,result))
    }
}
