/*
 * Successful Try holding a value: get and orNull return it, and error is null.
 */
package com.ixroren.utils

data class Success<out T>(val value: T) : Try<T>() {

    override val error: Throwable?
        get() = null

    override fun get(): T = value

    override fun orNull(): T? = value

    override fun toString(): String = "Success($value)"

}
