/*
 * Routes a future's outcome to weakly held targets: a non-null result reaches onSuccessCallback
 * with the success target, while a null result or a failure is only logged, and only while
 * activityRef's target is alive.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

import java.lang.ref.WeakReference

class Futures78 (private val activityRef: WeakReference<Any?>, private val successActivityRef: WeakReference<Any?>, private val onSuccessCallback: (Any?, Any?) -> Unit): ListenableFuture.Callback<Any?> {
	override fun onSuccess(result: Any?) {
		if (result != null) {
			// If the success target has been collected, the result is dropped silently.
			successActivityRef.get()?.let {
				onSuccessCallback.invoke(it, result)
			}
		} else {
			val e = NullPointerException("Non-null result expected, but result was null")
			if (activityRef.get() != null) {
				/* There is no failure callback, so the error is only logged. */
				log.error("Failure: ", e)
			}
		}
	}

	override fun onFailure(error: Throwable) {
		if (activityRef.get() != null) {
			log.error("Failure: ", error)
		}
	}
}
