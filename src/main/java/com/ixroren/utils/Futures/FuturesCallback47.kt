/*
 * Routes a future's outcome to extension handlers on weakly held receivers: a non-null result
 * reaches the success receiver, while a null result or an error reaches the failure receiver.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture
import java.lang.ref.WeakReference

class FuturesCallback47<T : Any, A : Any, T2: Any>(private val failureActivityRef: WeakReference<A>, private val failureHandler: A.(Throwable?) -> Unit, private val successActivityRef: WeakReference<T2>, private val successHandler: T2.(T?) -> Unit) : ListenableFuture.Callback<T?> {
    override fun onSuccess(result: T?) {
        // A null result is reported as a NullPointerException; if the matching WeakReference
        // returns null, the handler simply does not run.
        if (result == null) {
            failureActivityRef.get()?.failureHandler(NullPointerException("Non-null result expected, but result was null"))
        } else {
            successActivityRef.get()?.successHandler(result)
        }
    }

    override fun onFailure(error: Throwable) {
        failureActivityRef.get()?.failureHandler(error)
    }
}
