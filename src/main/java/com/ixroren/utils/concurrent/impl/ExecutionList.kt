package com.ixroren.utils.concurrent.impl

import com.ixroren.infra.createLogger
import java.util.concurrent.Executor

/**
 * Listeners with their executors, run once when execute() is called; a listener added after that
 * is run at once.
 */
class ExecutionList {

    /**
     * null marks that execute() has run. From then on, add runs each listener at once.
     */
    private var listeners: MutableList<Pair<Runnable, Executor>>? = mutableListOf()

    fun add(runnable: Runnable, executor: Executor) {
        synchronized(this) {
            val pending = listeners
            if (pending != null) {
                pending += runnable to executor
                return
            }
        }
        // Runs outside the lock, so a listener that adds to this list or blocks does not hold it.
        executeListener(runnable, executor)
    }

    fun execute() {
        // Taken and cleared under the lock, so each listener runs once. A second execute() finds
        // null and returns.
        val pending = synchronized(this) {
            val pending = listeners ?: return
            listeners = null
            pending
        }
        // Listeners run in the order they were added.
        for ((runnable, executor) in pending) executeListener(runnable, executor)
    }

    private fun executeListener(runnable: Runnable, executor: Executor) {
        try {
            executor.execute(runnable)
        } catch (e: RuntimeException) {
            // One failing listener or rejecting executor must not keep the others from running.
            log.error("RuntimeException while executing runnable $runnable with executor $executor", e)
        }
    }

    companion object {
        private val log = createLogger(ExecutionList::class.java)
    }
}
