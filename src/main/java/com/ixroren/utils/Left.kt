/*
 * Left side of an Either: it holds a value, reports isLeft true, and throws NoSuchElementException
 * whenever right is read.
 */
package com.ixroren.utils

import java.util.NoSuchElementException

data class Left<L>(val value: L) : Either<L, Nothing>() {

    override val isLeft = true
    override val isRight = false

    override val left: L get() = value
    override val right: Nothing get() = throw NoSuchElementException("right is not defined on instance of Left")
}
