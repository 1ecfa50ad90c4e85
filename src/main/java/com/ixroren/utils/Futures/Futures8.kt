/*
 * Forwards a future's outcome to two plain callbacks; a null result is reported to
 * onFailureCallback as a NullPointerException, so onSuccessCallback only receives non-null values.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

class Futures8 (private val onFailureCallback: (Throwable) -> Unit, private val onSuccessCallback: (Any) -> Unit): ListenableFuture.Callback<Any?> {
	override fun onFailure(error: Throwable) {
		onFailureCallback(error)
	}

	override fun onSuccess(result: Any?) {
		if (result != null) {
			onSuccessCallback(result)
		} else {
			onFailureCallback(NullPointerException("Non-null result expected, but result was null"))
		}
	}
}
