/*
 * Passes a non-null success result, with its weakly held receiver, to onSuccessHandler; failures
 * and null results are only logged through log.error, and only while failureActivityRef still
 * resolves.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

import java.lang.ref.WeakReference

internal class FuturesActivityLogCallback26<A, T>(
	private val failureActivityRef: WeakReference<A>,
	private val successActivityRef: WeakReference<A>,
	private val onSuccessHandler: (A, T) -> Unit
) : ListenableFuture.Callback<T> {
	
	override fun onSuccess(result: T?) {
		if (result != null) {
			successActivityRef.get()?.let { onSuccessHandler(it, result) }
		} else {
			val e = NullPointerException("Non-null result expected, but result was null")
			// Once that receiver is collected, nothing is logged.
			if (failureActivityRef.get() != null) log.error("Failure: ", e)
		}
	}
	
	override fun onFailure(error: Throwable) {
		if (failureActivityRef.get() != null) {
			log.error("Failure: ", error)
		}
	}
	
}
