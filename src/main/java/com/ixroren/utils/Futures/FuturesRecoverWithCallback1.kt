/*
 * Completes one promise with a non-null success, or runs recovery on a failure and completes a
 * second promise with the outcome wrapped in a Try.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.Try
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.concurrent.Promise

internal class FuturesRecoverWithCallback1(
        private val recoveredPromise: Promise<Any?>,
        private val recovery: (Throwable) -> Any,
        private val resultPromise: Promise<Any?>
) : ListenableFuture.Callback<Any?> {

    override fun onSuccess(result: Any?) {
        if (result != null) {
            // Only a non-null success touches resultPromise; the null case and onFailure both feed
            // recoveredPromise.
            resultPromise.complete(result)
        } else {
            val error = NullPointerException("Non-null result expected, but result was null")
            // Any exception thrown by recovery is captured as Try.failure rather than escaping the
            // callback.
            val t = try {
                Try.success(recovery(error))
            } catch (e: Throwable) {
                Try.failure<Any>(e)
            }
            recoveredPromise.complete(t)
        }
    }

    override fun onFailure(error: Throwable) {
        // Same recovery path as a null success: recovery(error) yields Try.success, and a throw
        // yields Try.failure.
        val t = try {
            Try.success(recovery(error))
        } catch (e: Throwable) {
            Try.failure<Any>(e)
        }
        recoveredPromise.complete(t)
    }
}
