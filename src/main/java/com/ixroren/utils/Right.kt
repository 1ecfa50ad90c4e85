/*
 * Holds the right-side value of an Either, where isRight is true and reading left throws.
 */
package com.ixroren.utils

import java.util.NoSuchElementException

data class Right<out T>(val value: T) : Either<Nothing, T>(){
    override val isLeft  : Boolean = false
    override val isRight : Boolean = true

    /**
     * Throws on every read, so check isLeft before reading left.
     */
    override val left: Nothing get() = throw NoSuchElementException("left is not defined on instance of Right")
    override val right: T get() = value
}
