/*
 * Lets a lifecycle-aware component subscribe to RxVal values and Observables so that each
 * subscription ends with its lifecycle, through RxLifecycle's bindToLifecycle. Values are
 * delivered on the given scheduler. The shorter uiBind overloads fall back to rxLifecycle and
 * guiThreadScheduler.
 */
package com.ixroren.android

import android.arch.lifecycle.Lifecycle
import com.ixroren.utils.guiThreadScheduler
import com.ixroren.utils.RxVal
import com.trello.rxlifecycle2.LifecycleProvider
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import io.reactivex.Observable
import io.reactivex.Scheduler

interface RxLifecycleOwner {
    val rxLifecycle: LifecycleProvider<Lifecycle.Event>

    fun <T : Any> RxVal<T>.uiBind(lifecycle: LifecycleProvider<Lifecycle.Event>,
                      scheduler: Scheduler,
                      consumer: (T) -> Unit) {

        // The Disposable returned by subscribe is not kept, so teardown relies entirely on the
        // lifecycle binding. uiSubscribe below follows the same chain for plain Observables.
        observableValue
            .bindToLifecycle(lifecycle)
            .observeOn(scheduler)
            .subscribe { consumer(it) }
    }

    /**
     * Pass in RxJava's Android Scheduler.mainThread() if appropriate.
     */
    fun <T : Any> RxVal<T>.uiBind(scheduler: Scheduler, consumer: (T) -> Unit) =
        uiBind(rxLifecycle, scheduler, consumer)

    fun <T: Any> RxVal<T>.uiBind(consumer: (T) -> Unit) =
        uiBind(rxLifecycle, guiThreadScheduler, consumer)

    fun <T> Observable<T>.uiSubscribe(consumer: (T) -> Unit) {
        this
            .bindToLifecycle(rxLifecycle)
            .observeOn(guiThreadScheduler)
            .subscribe { consumer(it) }

    }
}
