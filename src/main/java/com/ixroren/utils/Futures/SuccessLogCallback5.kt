/*
 * Hands non-null results to a success action and logs everything else through log.error under
 * "Failure: ", turning a null result into a NullPointerException first; no failure is rethrown.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

@Suppress("UNCHECKED_CAST")
internal class SuccessLogCallback5<in TAny>(
        private val onSuccessAction: (TAny) -> Unit)
    : ListenableFuture.Callback<Any?> {

    override fun onSuccess(result: Any?) {
        if (result != null) {
            onSuccessAction(result as (TAny))
        } else {
            val throwable = NullPointerException("Non-null result expected, but result was null")
            log.error("Failure: ", throwable)
        }
    }

    override fun onFailure(error: Throwable) {
        log.error("Failure: ", error)
    }
}
