/*
 * Builds ListenableFutures from RxJava Singles by subscribing a ListenableFutureSingleObserver and
 * returning that observer as the future.
 */
package com.ixroren.utils.concurrent.rx

import com.ixroren.utils.concurrent.ListenableFuture
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.toObservable
import io.reactivex.schedulers.Schedulers

object RxFuture {

    fun <T>create(rxSingle: Single<T>): ListenableFuture<T> {
        return rxSingle.subscribeWith(ListenableFutureSingleObserver<T>())
    }

    fun <T : Any> completed(value: T): ListenableFuture<T> {
        return create(Single.just(value))
    }

    fun <T> failed(failure: Throwable): ListenableFuture<T> {
        return create(Single.error(failure))
    }

    fun <T> cancelled(): ListenableFuture<T> {
        // Single.never never emits, so this cancel always succeeds and also disposes the
        // subscription.
        val future = create(Single.never<T>())
        future.cancel(true)
        return future
    }

    fun <T> allAsList(list: List<ListenableFuture<T>>): ListenableFuture<List<T>> {
        // Fails once any input future fails, and an empty input yields an empty list. subscribeOn
        // moves the chain to the io scheduler because fromFuture blocks on get.
        return create(list.toObservable()
                .flatMap {
                    Observable.fromFuture(it)
                }.toList(list.size)
                .subscribeOn(Schedulers.io()))
    }
}
