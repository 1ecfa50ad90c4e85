@file:JvmName("ThrowableExtensionsKt")

package com.ixroren.utils

import java.io.PrintWriter
import java.io.StringWriter

/**
 * Returns the [Throwable] plus any derived [Throwable] instances ("causes").
 */
fun Throwable.throwableChain(): Iterable<Throwable> = Iterable {
    // Walks from this throwable through each cause until a null cause is reached.
    object : Iterator<Throwable> {
        private var currentThrowable: Throwable? = this@throwableChain

        override fun hasNext(): Boolean = currentThrowable != null

        override fun next(): Throwable {
            // Throws if called after hasNext returned false.
            val current = currentThrowable!!
            currentThrowable = current.cause
            return current
        }
    }
}

/**
 * Returns the causes of this [Throwable], without the [Throwable] itself.
 */
fun Throwable.causeChain(): Iterable<Throwable> {
    // Skipping the first element removes the throwable itself; this is safe because the chain
    // always holds at least that one.
    return Iterable { throwableChain().iterator().apply { next() } }
}

/**
 * Returns a String containing the stack trace lines of the throwable and of each
 * of its causes, at most [frameLimit] - 1 lines each,
 * separated by "\nCaused by:"
 */
fun Throwable.prettyStackTrace(frameLimit: Int): String {
    return throwableChain().map { throwable ->
        throwable.getStackFrames(frameLimit).joinToString(separator = "\n")
    }.joinToString(separator = "\nCaused by:")
}

fun Throwable.getStackFrames(limit: Int): List<String> {
    // Keeps limit - 1 lines, so a limit of 5 gives the header line plus three frames; a limit of 1
    // or less gives an empty list.
    return getStackTraceString().lines().take(limit - 1)
}

fun Throwable.getStackTraceString(): String {
    return StringWriter().use { sw ->
        PrintWriter(sw, true).use { pw ->
            printStackTrace(pw)
            // Returns from the function inside both use blocks, so both writers are still closed.
            return sw.buffer.toString()
        }
    }
}
