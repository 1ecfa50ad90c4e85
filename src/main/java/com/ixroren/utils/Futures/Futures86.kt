/*
 * Handles a future's outcome for targets held through WeakReference: a non-null result goes with
 * the success target to onSuccessCallback, and an error, including one made for a null result,
 * goes with activityRef's target to onFailureCallback.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

import java.lang.ref.WeakReference

class Futures86 (private val activityRef: WeakReference<Any?>, private val onFailureCallback: (Any?, Throwable) -> Unit, private val successActivityRef: WeakReference<Any?>, private val onSuccessCallback: (Any?, Any?) -> Unit): ListenableFuture.Callback<Any?> {
	override fun onSuccess(result: Any?) {
		if (result != null) {
			successActivityRef.get()?.let {
				onSuccessCallback.invoke(it, result)
			}
		} else {
			val e = NullPointerException("Non-null result expected, but result was null")
			activityRef.get()?.let {
				onFailureCallback.invoke(it, e)
			}
		}
	}

	override fun onFailure(error: Throwable) {
		activityRef.get()?.let {
			onFailureCallback.invoke(it, error)
		}
	}
}
