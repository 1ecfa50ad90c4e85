/*
 * Adapts an RxJava Single into a listenable future. Impl is a FutureTask that is never run;
 * onSuccess and onError feed its outcome in through set and setException. Any completion, cancel
 * included, reaches done(), which disposes the upstream subscription and hands each queued
 * listener to its executor. Listeners added after completion run at once.
 */
package com.ixroren.utils.concurrent.rx

import com.ixroren.utils.concurrent.ListenableFuture
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableHelper
import java.util.LinkedList
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicReference

internal interface ListenableFutureSingleObserver<T>: SingleObserver<T>, ListenableFuture<T> {
    companion object {
        // FutureTask needs a callable, but the result is always delivered through set/setException
        @Suppress("unchecked_cast")
        private val EMPTY_CALLABLE = object : Callable<Nothing> {
            override fun call(): Nothing {
                // If run() were ever invoked, FutureTask would catch this and fail the future with
                // it.
                throw IllegalAccessException("Should not be called if used correctly")
            }
        }

        private fun <T> stub(): Callable<T> {
            // The unchecked cast is harmless because call never returns a value.
            return EMPTY_CALLABLE as Callable<T>
        }
        operator fun <T> invoke(): ListenableFutureSingleObserver<T> {
            return Impl()
        }
    }

    private class Impl<T>: FutureTask<T>(stub()), ListenableFutureSingleObserver<T> {

        /**
         * Guarded by its own monitor, and entries stay only until done() drains them.
         */
        private val listeners = LinkedList<Pair<Runnable, Executor>>()
        /**
         * Holds the upstream Disposable so cancel and done() can dispose it from any thread.
         */
        private val subscription = AtomicReference<Disposable>()

        override fun addListener(listener: Runnable, executor: Executor) {
            synchronized(listeners) {
                // Checked under the same lock drainListeners takes, and done() runs only after the
                // state is final, so a listener is either run here or queued before the drain.
                if (isDone) {
                    executor.execute(listener)
                } else {
                    listeners.add(Pair(listener, executor))
                }
            }
        }

        override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
            val isCancelled = super.cancel(mayInterruptIfRunning)
            if (isCancelled) {
                DisposableHelper.dispose(subscription)
            }
            return isCancelled
        }

        override fun onSubscribe(s: Disposable) {
            // setOnce keeps the first Disposable and disposes a later one, including one that
            // arrives after done() or cancel already disposed the slot.
            DisposableHelper.setOnce(subscription, s)
        }

        private fun isDisposed(): Boolean {
            return DisposableHelper.isDisposed(subscription.get())
        }

        override fun onSuccess(t: T & Any) {
            set(t)
        }

        override fun onError(t: Throwable) {
            setException(t)
        }

        override fun done() {
            super.done()
            // Disposes the current subscription and marks it finished so that a late onSubscribe
            // disposes its upstream instead of holding it.
            DisposableHelper.dispose(subscription)
            drainListeners()
        }

        private fun drainListeners() {
            synchronized(listeners) {
                listeners.iterator().let {
                    while(it.hasNext()) {
                        val (listener, executorService) = it.next()
                        executorService.execute(listener)
                        it.remove()
                    }
                }
            }
        }
    }
}
