/*
 * A failed Try carrying its Throwable: get rethrows it, orNull returns null.
 */
package com.ixroren.utils

data class Failure(val failure: Throwable) : Try<Nothing>() {
    override fun toString() = "Failure(${failure.javaClass.name}: ${failure.message})"
    override fun get(): Nothing = throw failure
    override fun orNull(): Nothing? = null
    override val error: Throwable? get() = failure
}
