/*
 * Passes a future's outcome, together with a weakly referenced receiver, to the matching handler;
 * once the reference is cleared, the outcome is dropped without any call.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

import java.lang.ref.WeakReference

internal class FuturesActivityCallback25<A, T>(
	private val failureActivityRef: WeakReference<A>,
	private val onFailureHandler: (A, Throwable) -> Unit,
	private val successActivityRef: WeakReference<A>,
	private val onSuccessHandler: (A, T) -> Unit
) : ListenableFuture.Callback<T> {
	
	override fun onSuccess(result: T?) {
		if (result != null) {
			successActivityRef.get()?.let { onSuccessHandler(it, result) }
		} else {
			// A null result counts as a failure, so onSuccessHandler only ever sees non-null
			// values.
			val e = NullPointerException("Non-null result expected, but result was null")
			failureActivityRef.get()?.let { onFailureHandler(it, e) }
		}
	}
	
	override fun onFailure(error: Throwable) {
		failureActivityRef.get()?.let { onFailureHandler(it, error) }
	}
}
