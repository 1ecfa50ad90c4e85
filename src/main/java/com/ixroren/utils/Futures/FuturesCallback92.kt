/*
 * Each handler receives the live receiver as its first argument; when a reference has been
 * cleared, the call is skipped and the outcome is lost without any report.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture
import java.lang.ref.WeakReference

/**
 * Passes the result to handlers bound to weakly referenced receivers; a null result counts as a failure.
 */
internal class FuturesCallback92(
    private val failureActivityRef: WeakReference<Any?>,
    private val failureHandler: (Any, Throwable?) -> Unit,
    private val successActivityRef: WeakReference<Any?>,
    private val successHandler: (Any, Any?) -> Unit
) : ListenableFuture.Callback<Any?> {
    override fun onSuccess(result: Any?) {
        val error: Throwable?
        if (result != null) {
            // let runs only for a non-null referent, so the handler never sees a collected
            // receiver.
            successActivityRef.get()?.let { successHandler(it, result) }
        } else {
            // Example: a null result with a live failure receiver calls failureHandler(receiver,
            // NullPointerException).
            error = NullPointerException("Non-null result expected, but result was null")
            failureActivityRef.get()?.let { failureHandler(it, error) }
        }
    }

    override fun onFailure(error: Throwable) {
        failureActivityRef.get()?.let { failureHandler(it, error) }
    }
}
