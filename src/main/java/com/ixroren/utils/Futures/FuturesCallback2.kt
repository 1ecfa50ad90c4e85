/*
 * Passes a future's result or error directly to one of two handlers, holding no weak references.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

internal class FuturesCallback2<T>(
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
			// Null is routed to onFailureHandler instead, so the success handler only ever sees
			// non-null values.
			onFailureHandler(NullPointerException("Non-null result expected, but result was null"))
		}
	}
}
