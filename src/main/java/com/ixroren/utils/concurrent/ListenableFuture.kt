/*
 * Extends Future with an addListener hook and builds callbacks, mapping and list joining on it.
 * addCallback wraps a callback in a listener that reads get() and sorts the outcome into onSuccess
 * or onFailure. map and mapAsync create a Promise, attach such a callback and return the promise's
 * future, so each result passes to the next future. The companion factories and the extensions at
 * the end convert to and from RxJava Single.
 */
package com.ixroren.utils.concurrent

import com.ixroren.utils.concurrent.impl.ImmediateFuture
import com.ixroren.utils.concurrent.rx.RxFuture
import com.ixroren.utils.or
import io.reactivex.Single
import io.reactivex.functions.Function
import java.util.LinkedList
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Future

/**
 * A future extending the Java concurrent [Future] with functional extension methods such as [map].
 *
 * @param T the type of value
 */
interface ListenableFuture<T> : Future<T> {

  interface Callback<in T> {

    fun onSuccess(result: T?)

    fun onFailure(error: Throwable)

  }

  fun addCallback(callback: Callback<T>): ListenableFuture<T> {
    return addCallback(callback, DirectExecutor)
  }

  fun addListener(listener: Runnable, executor: Executor = DirectExecutor)

  fun addListener(executor: Executor = DirectExecutor, callback: () -> Unit) =
    addListener(Runnable { callback() }, executor)

  fun addCallback(callback: Callback<T>, executor: Executor): ListenableFuture<T> {

    // The catch takes any Throwable, so cancellation, interruption and errors thrown by onSuccess
    // itself all reach onFailure. An ExecutionException is reported through its cause, with the
    // wrapper as the alternative for or.
    addListener(Runnable {
      try {
        callback.onSuccess(get())
      } catch (e: Throwable) {

        if (e is ExecutionException) {
          callback.onFailure(e.cause or e)
        } else {
          callback.onFailure(e)
        }
      }
    }, executor)

    return this

  }

  /**
   * Every map overload ends in the executor-and-Function form; when no executor is given,
   * DirectExecutor is used.
   */
  fun <U> map(function: (T) -> U) = map(DirectExecutor, function)

  fun <U> map(executor: Executor, function: (T) -> U): ListenableFuture<U> =
    map(executor, Function { function(it) })

  fun <U> map(function: Function<T, U>) = map(DirectExecutor, function)

  fun <U> map(executor: Executor, function: Function<T, U>): ListenableFuture<U> {

    val promise = Promise.get<U>()

    addCallback(object : Callback<T> {
      override fun onSuccess(result: T?) {
        // If function throws, the exception escapes onSuccess into the catch in addCallback, which
        // routes it to onFailure. The promise then fails instead of hanging. Rx functions take no
        // null, so a null result fails the promise with a NullPointerException the same way.
        promise.complete(function.apply(result!!))
      }

      override fun onFailure(error: Throwable) {
        promise.completeWithError(error)
      }

    }, executor)

    return promise.future

  }

  fun <U> mapAsync(executor: Executor = DirectExecutor, function: (T) -> ListenableFuture<U>): ListenableFuture<U> {

    val promise = Promise.get<U>()

    addCallback(object : Callback<T> {
      override fun onSuccess(result: T?) {
        // The unchecked cast lets a null result reach function.
        promise.complete(function(result as T))
      }

      override fun onFailure(error: Throwable) {
        promise.completeWithError(error)
      }

    }, executor)

    return promise.future

  }

  companion object {
    operator fun <T> invoke(rxSingle: Single<T>): ListenableFuture<T> {
      return fromSingle(rxSingle)
    }

    fun <T> fromSingle(rxSingle: Single<T>): ListenableFuture<T> = RxFuture.create(rxSingle)

    fun <T> completed(value: T): ListenableFuture<T> = ImmediateFuture.success(value)

    fun <T> failed(failure: Throwable): ListenableFuture<T> = ImmediateFuture.failure(failure)

    fun <T> cancelled(): ListenableFuture<T> = ImmediateFuture.cancelled()

    /**
     * Futures are visited one at a time. Each success appends its value and then attaches to the
     * next future, so results keep list order. The first failure fails the promise, and later
     * futures get no callback. An empty list completes at once with an empty list.
     */
    fun <T> allAsList(list: List<ListenableFuture<T>>): ListenableFuture<List<T>> {

      val promise = Promise.get<List<T>>()
      val results = LinkedList<T>()

      val iterator = list.iterator()

      // Waits for the futures one after another, collecting their results in order
      fun addNext() {

        if (iterator.hasNext()) {

          iterator.next().addCallback(object : ListenableFuture.Callback<T> {

            override fun onSuccess(result: T?) {
              results += result as T
              addNext()
            }

            override fun onFailure(error: Throwable) {
              promise.completeWithError(error)
            }

          })

        } else {
          promise.complete(results)
        }

      }

      addNext()

      return promise.future

    }

  }
}

/*
 * For kotlin
 */
fun <T> Single<T>.toListenableFuture(): ListenableFuture<T> {
  return ListenableFuture.fromSingle(this)
}

/**
 * Each subscription attaches a fresh callback. On a null result, !! throws inside onSuccess, and
 * addCallback's catch sends that to onFailure, so the Single emits an error.
 */
fun <T : Any> ListenableFuture<T>.toSingle(): Single<T> {
  return Single.create { emitter ->
    this.addCallback(object : ListenableFuture.Callback<T> {

      override fun onSuccess(result: T?) {
        emitter.onSuccess(result!!)
      }

      override fun onFailure(error: Throwable) {
        emitter.onError(error)
      }
    })
  }
}
