/*
 * Process-wide uncaught-exception handler that logs the crash, dumps the heap when an
 * OutOfMemoryError is in the cause chain, and runs the registered shutdown hooks. setup installs
 * it once and keeps the previous default handler. The crash is then handed to that handler from
 * finally, so it is forwarded even when logging, dumping or a hook throws.
 */
package com.ixroren.infra

import android.content.Context
import android.os.Debug
import android.view.InflateException

import com.ixroren.utils.AppFileDirectories
import com.ixroren.utils.getStackTraceString
import com.ixroren.utils.prettyStackTrace
import com.ixroren.utils.throwableChain

import java.io.File
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

class FatalExceptionHandler(context: Context, val previousExceptionHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {

    companion object {

        private val log = createLogger<FatalExceptionHandler>()

        /**
         * Guards setup so only one handler is installed; getAndSet makes the check and the set one
         * atomic step across threads.
         */
        val configured = AtomicBoolean(false)

        /**
         * CopyOnWriteArraySet lets hooks be added or removed while shutdown iterates, and
         * registering the same Runnable twice keeps one copy.
         */
        val shutdownOperations: MutableSet<Runnable> = CopyOnWriteArraySet<Runnable>()

        fun addShutdownHook(hook: Runnable) {
            shutdownOperations.add(hook)
        }

        fun removeShutdownHook(hook: Runnable) {
            shutdownOperations.remove(hook)
        }

        /**
         * Checks every throwable from throwableChain, so an OOM that is only the cause of a
         * wrapping exception still counts.
         */
        fun isCausedByOutOfMemory(error: Throwable): Boolean {
            return error.throwableChain().any {
                it is OutOfMemoryError
            }
        }

        fun setup(context: Context) {
            if (!configured.getAndSet(true)) {
                // The current default handler is captured before being replaced, so crashes still
                // reach it through handleWithParent.
                Thread.setDefaultUncaughtExceptionHandler(FatalExceptionHandler(context, Thread.getDefaultUncaughtExceptionHandler()))
                log.info("FatalExceptionLogger is setted up")
            }
        }
    }

    /**
     * Resolved when the handler is built in setup, not while handling a crash.
     */
    private val dumpFilePath = File(AppFileDirectories.getReportDir(context), "memory_dump.hprof")

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        try {

            log.error("Application crashed! Reason is: {}", toString(ex))

            if (isCausedByOutOfMemory(ex)) {
                log.warn("OOM: Dumping memory to {} ...", dumpFilePath)
                Debug.dumpHprofData(dumpFilePath.absolutePath)
            }

            shutdown()

        } catch (t: Throwable) {
            log.error("Unknown failure while trying to shutdown app: {}", toString(ex))
        } finally {
            handleWithParent(thread, ex)
        }
    }

    private fun shutdown() {

        log.debug("Invoking shutdown hooks: {}", shutdownOperations.size)

        // Each hook runs in its own try, so one failing hook does not stop the rest from running.
        for (op in shutdownOperations) {
            try {
                op.run()
            } catch (t: Throwable) {
                log.error("Shutdown hook $op failed! Reason is: {}", toString(t))
            }
        }

    }

    private fun toString(error: Throwable): String {
        // InflateException traces are cut to 10 frames through prettyStackTrace; every other error
        // gets its full stack trace.
        if (error is InflateException) return error.prettyStackTrace(frameLimit = 10)
        return error.getStackTraceString()
    }

    private fun handleWithParent(thread: Thread, ex: Throwable) {
        previousExceptionHandler?.uncaughtException(thread, ex)
    }
}
