/*
 * Declares an executor service whose submit methods return ListenableFuture, with a Runnable-only
 * task giving Unit; the companion invoke wraps an ordinary ExecutorService through
 * AsyncExecutorServiceDecorator.
 */
package com.ixroren.utils.concurrent

import com.ixroren.utils.concurrent.impl.AsyncExecutorServiceDecorator
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

/**
 * An [ExecutorService] with it's submit variants returning [ListenableFuture] equivalents.
 */
interface AsyncExecutorService : ExecutorService {

  override fun <T> submit(task: Callable<T>): ListenableFuture<T>
  override fun submit(task: Runnable): ListenableFuture<Unit>
  override fun <T> submit(task: Runnable, result: T): ListenableFuture<T>

  companion object {
    operator fun invoke(executorService: ExecutorService): AsyncExecutorService {
      return AsyncExecutorServiceDecorator.create(executorService)
    }
  }

}
