/*
 * Holds a current value of T together with a stream of later changes, so callers can read it now
 * or subscribe and get it first, then each update. Subclasses supply value and valueUpdates. The
 * companion builds either a fixed holder or one that caches the latest item of an outside stream.
 */
package com.ixroren.utils

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

abstract class RxVal<T : Any> {
    /**
     * startWith takes the value that is current when this getter runs, so a subscriber sees that
     * value first and then only later updates.
     */
    val observableValue: Observable<T> get() = valueUpdates.startWith(value)

    fun bind(consumer: Consumer<T>): Disposable = observableValue.subscribe(consumer)
    fun bind(scheduler: Scheduler = Schedulers.from { it.run() }, consumer: Consumer<T>): Disposable {
        return bind(scheduler, { consumer.accept(it) })
    }
    /**
     * The default scheduler runs each task at once on the emitting thread, so delivery stays
     * synchronous.
     */
    fun bind(scheduler: Scheduler = Schedulers.from { it.run() }, consumer: (T) -> Unit): Disposable {
        return observableValue
                .observeOn(scheduler)
                .subscribe(consumer)
    }
    fun singleUpdate(): Observable<T> = valueUpdates.take(1)
    /**
     * This skips the current value and signals an error if updates complete before emitting
     * anything.
     */
    fun toSingle(): Single<T> = singleUpdate().singleOrError()

    abstract val value: T
    abstract val valueUpdates: Observable<T>

    companion object {
        fun <T : Any> const(initialValue: T): RxVal<T> {
            val valueUpdates = Observable.never<T>()
            return memoizeOf(initialValue, valueUpdates)
        }
        fun <T : Any> memoizeOf(initialValue: T, observable: Observable<T>): RxVal<T> {
            return object: RxVal<T>() {
                private var lastValue: T = initialValue
                private val subject = PublishSubject.create<T>()
                private val subjectProxyObserver = object: Observer<T> {
                    override fun onNext(t: T) {
                        // The item is cached before it is forwarded, so subscribers that read
                        // value inside onNext already see it.
                        lastValue = t
                        subject.onNext(t)
                    }
                    override fun onComplete() { subject.onComplete() }
                    override fun onError(e: Throwable) { subject.onError(e) }
                    override fun onSubscribe(d: Disposable) { subject.onSubscribe(d) }
                }
                init {
                    // The subscription starts at construction, so items emitted before any bind
                    // still update value.
                    observable.subscribe(subjectProxyObserver)
                }
                override val value: T get() = lastValue
                override val valueUpdates: Observable<T> get() = subject
            }
        }
    }
}
