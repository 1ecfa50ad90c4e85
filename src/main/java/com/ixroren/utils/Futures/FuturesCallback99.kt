/*
 * Sends a future's outcome to handlers bound to weakly referenced receivers, passing the receiver
 * first so the callback holds no strong link to it. A call is skipped when its referent has been
 * collected.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture
import java.lang.ref.WeakReference

internal class FuturesCallback99(
    private val failureActivityRef: WeakReference<Any?>,
    private val failureHandler: (Any, Throwable?) -> Unit,
    private val successActivityRef: WeakReference<Any?>,
    private val successHandler: (Any, Any?) -> Unit
) : ListenableFuture.Callback<Any?> {
    override fun onSuccess(result: Any?) {
        val error: Throwable?
        if (result != null) {
            successActivityRef.get()?.let { successHandler(it, result) }
        } else {
            error = NullPointerException("Non-null result expected, but result was null")
            failureActivityRef.get()?.let { failureHandler(it, error) }
        }
    }

    /**
     * Future errors reach failureHandler only while the failure receiver is still reachable.
     */
    override fun onFailure(error: Throwable) {
        failureActivityRef.get()?.let { failureHandler(it, error) }
    }
}
