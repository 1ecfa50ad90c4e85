/*
 * Gives non-null success results to onSuccessHandler and only logs failures; a null result is
 * logged as a NullPointerException rather than passed to the handler.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

internal class FuturesSuccessCallback20<T>(private val onSuccessHandler: (T) -> Unit) : ListenableFuture.Callback<T> {
	
	override fun onSuccess(result: T?) {
		if (result != null) {
			onSuccessHandler(result)
		} else {
			val e = NullPointerException("Non-null result expected, but result was null")
			log.error("Failure: ", e)
		}
	}
	
	override fun onFailure(error: Throwable) {
		log.error("Failure: ", error)
	}
	
}
