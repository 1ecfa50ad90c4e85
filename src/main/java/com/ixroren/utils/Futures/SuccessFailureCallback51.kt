/*
 * Passes a future's non-null result, cast to TAny, to a success action, and any error, or a null
 * result as a NullPointerException, to a failure action; both actions are held strongly.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

@Suppress("UNCHECKED_CAST")
internal class SuccessFailureCallback51<in TAny>(
        private val onFailureAction: (Throwable) -> Unit,
        private val onSuccessAction: (TAny) -> Unit)
    : ListenableFuture.Callback<Any?> {

    override fun onFailure(error: Throwable) {
        onFailureAction(error)
    }

    override fun onSuccess(result: Any?) {
        if (result != null) {
            onSuccessAction(result as TAny)
        } else {
            onFailureAction(NullPointerException("Non-null result expected, but result was null"))
        }
    }
}
