/*
 * Adds RxJava helpers that turn a ListenableFuture into an Observable, throttle bursts while
 * keeping their last item, and filter or cut off streams of Option values.
 */
package com.ixroren.utils.rx

import com.ixroren.utils.Duration
import com.ixroren.utils.None
import com.ixroren.utils.Option
import com.ixroren.utils.Some
import com.ixroren.utils.concurrent.DirectExecutor
import com.ixroren.utils.concurrent.ListenableFuture
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import java.util.concurrent.TimeUnit

object RxJavaExtensions {

    inline fun <reified T : Any> observeFuture(noinline supplier: () -> ListenableFuture<T>): Observable<T> {
        // Emits the future's single non-null result and then completes, or emits an error instead.
        // The supplier runs once per subscription, and disposing cancels the future with
        // interruption.
        return Single.create<T> { emitter ->
            val future = supplier()
            future.addCallback(object : ListenableFuture.Callback<T> {
                override fun onSuccess(result: T?) {
                    // T is non-null, so a null result fails this check and becomes a
                    // NullPointerException error.
                    if (result is T) {
                        if (!emitter.isDisposed) { emitter.onSuccess(result) }
                    } else {
                        val e = NullPointerException("Non-null result expected, but result was null")
                        if (!emitter.isDisposed) { emitter.tryOnError(e) }
                    }
                }

                override fun onFailure(error: Throwable) {
                    if (!emitter.isDisposed) { emitter.tryOnError(error) }
                }
            }, DirectExecutor)
            emitter.setCancellable { future.cancel(true) }
        }.toObservable()
    }

    /**
     * Emits the first item of each window at once and the last one when the window ends. publish
     * shares one upstream subscription between both throttles. The timestamps let
     * distinctUntilChanged drop the repeat when both throttles pick the same item.
     */
    fun <T : Any> throttleFollowups(windowDuration: Duration) = ObservableTransformer<T, T> { upstream ->
        return@ObservableTransformer upstream.timestamp(TimeUnit.MILLISECONDS).publish { shared ->
            Observable.mergeDelayError(
                    shared.throttleFirst(windowDuration.length, windowDuration.unit),
                    shared.throttleLast(windowDuration.length, windowDuration.unit)
            ).distinctUntilChanged().map { it.value() }
        }
    }
}

fun <T : Any>Observable<T>.throttleFollowups(windowDuration: Duration) = compose(RxJavaExtensions.throttleFollowups<T>(windowDuration))

fun <T, U>Observable<T>.mapNotNull(mapper: (T) -> U?) = flatMap {
    val result = mapper(it)
    if (result == null) Observable.empty<U>() else Observable.just(result)
}

/**
 * Completes and calls onTimeout if the upstream signals nothing within the timeout. If the
 * upstream signals first, ambWith drops the timer, so later gaps are not timed.
 */
fun <T>Observable<T>.completeOnItemTimeout(
        timeout: Long, timeUnit: TimeUnit, onTimeout: () -> Unit = {}
) = ambWith(Observable.never<T>()
        .timeout(timeout, timeUnit, Observable.empty())
        .doOnComplete(onTimeout))

private inline fun <reified U>Observable<*>.filterIsInstance(): Observable<U> = filter { it is U }.map { it as U }

fun <T : Any>Observable<Option<T>>.filterSome(): Observable<T>  = filterIsInstance<Some<T>>().map { it.value }

/**
 * Completes at the first None and passes on the values of the Some items before it.
 */
fun <T>Observable<Option<T>>.takeWhileSome(): Observable<T> = takeWhile { it is Some }.map { it.nullable!! }

// Keeps emitting until a Some value is followed by a None.
fun <T>Observable<Option<T>>.takeUntilSomeTurnsToNone(): Observable<Option<T>> = Observable.defer<Option<T>> {
    // Created anew for every subscription to the returned Observable, so each subscriber
    // starts from None.
    var lastValue: Option<T> = None
    takeWhile { nextValue ->
        val keepTaking : Boolean
        // Take None, Some(a), Some(b), None, Some(c). Every item passes until the None after
        // Some(b), which ends the stream and is not emitted.
        if (lastValue is None) {
            lastValue = nextValue
            keepTaking = true
        } else {
            lastValue = nextValue
            keepTaking = nextValue is Some
        }
        return@takeWhile keepTaking
    }
}
