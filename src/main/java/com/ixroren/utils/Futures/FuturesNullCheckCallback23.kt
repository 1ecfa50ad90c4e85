/*
 * Watches a future only for trouble: both a failure and a null result reach onFailureHandler.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

internal class FuturesNullCheckCallback23(private val onFailureHandler: (Throwable) -> Unit) :
	ListenableFuture.Callback<Any> {
	
	override fun onFailure(error: Throwable) {
		onFailureHandler(error)
	}
	
	override fun onSuccess(result: Any?) {
		// A non-null result is ignored, since there is no success handler.
		if (result == null) {
			onFailureHandler(NullPointerException("Non-null result expected, but result was null"))
		}
	}
}
