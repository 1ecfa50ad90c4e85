/*
 * Forwards execute and the lifecycle calls to the wrapped executor service. The submit and invoke
 * methods come from AbstractExecutorService, which wraps each task and passes it to execute, so
 * every task runs on the delegate.
 */
package com.ixroren.utils.concurrent

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

open class DelegatingExecutorService(private val delegate: ExecutorService) : AbstractExecutorService() {
  override fun isTerminated(): Boolean {
    return delegate.isTerminated
  }

  override fun execute(command: Runnable?) {
    delegate.execute(command)
  }

  override fun shutdownNow(): MutableList<Runnable> {
    return delegate.shutdownNow()
  }

  override fun isShutdown(): Boolean {
    return delegate.isShutdown
  }

  override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean {
    return delegate.awaitTermination(timeout, unit)
  }

  override fun shutdown() {
    delegate.shutdown()
  }

}
