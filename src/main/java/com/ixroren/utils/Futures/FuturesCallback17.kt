/*
 * Sends a future's result or error straight to one of two handlers, holding no weak references.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

internal class FuturesCallback17<T>(
	private val onFailureHandler: (Throwable) -> Unit,
	private val onSuccessHandler: (T) -> Unit
) : ListenableFuture.Callback<T> {
	
	override fun onFailure(error: Throwable) {
		onFailureHandler(error)
	}
	
	override fun onSuccess(result: T?) {
		if (result != null) {
			onSuccessHandler(result)
		} else {
			// Null is reported as a failure, so the success handler only ever receives non-null
			// values.
			onFailureHandler(NullPointerException("Non-null result expected, but result was null"))
		}
	}
}
