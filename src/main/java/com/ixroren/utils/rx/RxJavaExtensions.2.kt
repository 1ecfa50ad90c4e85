package com.ixroren.utils.rx

import com.ixroren.utils.Duration
import com.ixroren.utils.None
import com.ixroren.utils.Option
import com.ixroren.utils.Some

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

fun <T>Observable<T>.throttleFollowups(windowDuration: Duration) = compose(RxJavaExtensions.throttleFollowups<T>(windowDuration))

/**
 * A null result from mapper becomes an empty Observable and is dropped.
 */
fun <T, U>Observable<T>.mapNotNull(mapper: (T) -> U?) = flatMap {
    val result = mapper(it)
    if (result == null) Observable.empty<U>() else Observable.just(result)
}

/**
 * Completes, and runs onTimeout, once the timeout passes with nothing emitted. The race is settled
 * by the first emission, so after one item the timeout has no effect.
 */
fun <T>Observable<T>.completeOnItemTimeout(
        timeout: Long, timeUnit: TimeUnit, onTimeout: () -> Unit = {}
) = ambWith(Observable.never<T>()
        .timeout(timeout, timeUnit, Observable.empty())
        .doOnComplete(onTimeout))

private inline fun <reified U>Observable<*>.filterIsInstance(): Observable<U> = filter { it is U }.map { it as U }

fun <T>Observable<Option<T>>.filterSome(): Observable<T>  = filterIsInstance<Some<T>>().map { it.value }

fun <T>Observable<Option<T>>.takeWhileSome(): Observable<T> = takeWhile { it is Some }.map { it.nullable!! }

// Keeps emitting until a Some value is followed by a None.
fun <T>Observable<Option<T>>.takeUntilSomeTurnsToNone(): Observable<Option<T>> {
    // Shared by every subscription to the returned Observable, because it is captured once when
    // this function runs. A second subscriber sees the value the first one left behind.
    var lastValue: Option<T> = None
    return takeWhile { nextValue ->
        val keepTaking : Boolean
        if (lastValue is None) {
            lastValue = nextValue
            keepTaking = true
        } else {
            // If nextValue is None here, takeWhile stops and does not emit it.
            lastValue = nextValue
            keepTaking = nextValue is Some
        }
        return@takeWhile keepTaking
    }
}
