package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

/**
 * Holds no weak references, so the success callback always runs for a non-null result; null
 * results and failures are always logged.
 */
class Futures9 (private val onSuccessCallback: (Any) -> Unit): ListenableFuture.Callback<Any?> {
	override fun onSuccess(result: Any?) {
		if (result != null) {
			onSuccessCallback(result)
		} else {
			// onSuccessCallback takes a non-null Any, so null is logged instead.
			val e = NullPointerException("Non-null result expected, but result was null")
			/* There is no failure callback, so the error is only logged. */
			log.error("Failure: ", e)
		}
	}

	override fun onFailure(error: Throwable) {
		log.error("Failure: ", error)
	}
}
