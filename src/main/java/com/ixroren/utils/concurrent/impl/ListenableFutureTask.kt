/*
 * Runs a callable or runnable as a FutureTask and lets callers attach listener and executor pairs;
 * each pair goes into one shared ExecutionList, whose execute is called from done(), which
 * FutureTask invokes once the task finishes, fails or is cancelled.
 */
package com.ixroren.utils.concurrent.impl

import com.ixroren.utils.concurrent.ListenableFuture
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask

open class ListenableFutureTask<V> : FutureTask<V>, ListenableFuture<V> {

    private val executionList = ExecutionList()

    constructor(runnable: Runnable, result: V) : super(runnable, result) {}

    constructor(callable: Callable<V>) : super(callable) {}

    override fun addListener(listener: Runnable, executor: Executor) {
        executionList.add(listener, executor)
    }

    // Runs all registered listeners once the task has completed.
    override fun done() {
        executionList.execute()
    }


    companion object {

        fun <V> create(callable: Callable<V>): ListenableFutureTask<V> {
            return ListenableFutureTask(callable)
        }

        /**
         * The given result is what get returns after the runnable completes normally.
         */
        fun <V> create(runnable: Runnable, result: V): ListenableFutureTask<V> {
            return ListenableFutureTask(runnable, result)
        }
    }
}
