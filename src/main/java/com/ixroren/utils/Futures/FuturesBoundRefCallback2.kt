/*
 * Forwards a future's outcome to handlers together with whatever the matching weak reference
 * currently holds, which may be null once the referent is collected.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture
import java.lang.ref.WeakReference

internal class FuturesBoundRefCallback2(
        private val failureHandler: (Any?, Throwable?) -> Unit,
        private val failureActivityRef: WeakReference<out Any?>,
        private val successHandler: (Any?, Any?) -> Unit,
        private val successActivityRef: WeakReference<out Any?>
) : ListenableFuture.Callback<Any?> {
    override fun onSuccess(result: Any?) {
        val error: Throwable?
        if (result != null) {
            // Unlike the guarded variants, the handler always runs, even when get() returns null.
            successHandler(successActivityRef.get(), result)
        } else {
            // A null result is turned into a NullPointerException and sent to failureHandler.
            error = NullPointerException("Non-null result expected, but result was null")
            failureHandler(failureActivityRef.get(), error)
        }
    }

    override fun onFailure(error: Throwable) {
        failureHandler(failureActivityRef.get(), error)
    }
}
