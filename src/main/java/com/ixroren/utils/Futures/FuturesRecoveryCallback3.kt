/*
 * Completes one of two promises from a future's outcome: a non-null result goes straight to
 * receiver, while failures and null results run recovery and complete promise.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.Try
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.concurrent.Promise

internal class FuturesRecoveryCallback3<T>(
	private val promise: Promise<T>,
	private val recovery: (Throwable) -> T,
	private val receiver: Promise<T>
) : ListenableFuture.Callback<T> {
	
	override fun onSuccess(result: T?) {
		if (result != null) {
			receiver.complete(result)
		} else {
			// A null result is sent through recovery just like a failure.
			val e = NullPointerException("Non-null result expected, but result was null")
			val t = Try { recovery(e) }
			promise.complete(t)
		}
	}
	
	override fun onFailure(error: Throwable) {
		// The value returned by recovery is wrapped in Try before it completes promise.
		val t = Try { recovery(error) }
		promise.complete(t)
	}
	
}
