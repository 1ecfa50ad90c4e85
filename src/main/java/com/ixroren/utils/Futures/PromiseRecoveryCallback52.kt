/*
 * Completes one of two promises: a non-null result goes to resultPromise, while an error or null
 * result is passed to recovery, whose outcome completes promise as a Try.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.Try
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.concurrent.Promise

@Suppress("UNCHECKED_CAST")
internal class PromiseRecoveryCallback52<T>(
        val promise: Promise<T>,
        val recovery: (Throwable) -> T,
        val resultPromise: Promise<T>
) : ListenableFuture.Callback<Any?> {

    override fun onSuccess(result: Any?) {
        if (result != null) {
            // The cast to T is unchecked at runtime, so a wrong type surfaces only where the value
            // is later used.
            resultPromise.complete(result as T)
        } else {
            val throwable = NullPointerException("Non-null result expected, but result was null")
            val tr = try { Try.success(recovery(throwable)) } catch (tr: Throwable) { Try.failure<T>(tr) }
            promise.complete(tr)
        }
    }

    override fun onFailure(error: Throwable) {
        // Catching here turns a throwing recovery into a failed Try instead of letting it escape
        // the callback.
        val tr = try { Try.success(recovery(error)) } catch (tr: Throwable) { Try.failure<T>(tr) }
        promise.complete(tr)
    }
}
