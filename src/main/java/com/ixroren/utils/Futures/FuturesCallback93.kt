/*
 * Passes successes to successHandler with its weakly held receiver, but only logs failures, and
 * only while the failure receiver is still reachable.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture
import java.lang.ref.WeakReference

internal class FuturesCallback93(
    private val failureActivityRef: WeakReference<Any?>,
    private val successActivityRef: WeakReference<Any?>,
    private val successHandler: (Any, Any?) -> Unit
) : ListenableFuture.Callback<Any?> {
    override fun onSuccess(result: Any?) {
        if (result != null) {
            successActivityRef.get()?.let { successHandler(it, result) }
        } else {
            failureActivityRef.get()?.let {
                // The failure referent is not used; it only decides whether the error gets logged.
                log.error("Failure: ", NullPointerException("Non-null result expected, but result was null"))
            }
        }
    }

    /**
     * Errors from the future are logged the same way and are dropped once the failure reference is
     * cleared.
     */
    override fun onFailure(error: Throwable) {
        failureActivityRef.get()?.let { log.error("Failure: ", error) }
    }
}
