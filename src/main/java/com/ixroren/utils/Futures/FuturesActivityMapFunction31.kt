package com.ixroren.utils.Futures

import com.ixroren.utils.concurrent.ListenableFuture

import java.lang.ref.WeakReference

/**
 * Each call maps the value through the weakly held target, so an in-flight chain never keeps that
 * target alive.
 */
internal class FuturesActivityMapFunction31<A, T>(
	private val activityRef: WeakReference<A>,
	private val map: (A, T) -> ListenableFuture<*>
) : Function1<T, ListenableFuture<*>> {
	
	// Falls back to a cancelled future once the activity has been collected
	override fun invoke(p1: T): ListenableFuture<*> =
		activityRef.get()?.let { map(it, p1) } ?: cancelledFuture<Any?>()
}
