/*
 * Holds a value on exactly one side, left or right; equality and hashing compare only values on
 * the same side.
 */
package com.ixroren.utils

import kotlin.jvm.JvmStatic

sealed class Either<out L, out R> {
    abstract val isLeft: Boolean
    abstract val isRight: Boolean
    abstract val left: L
    abstract val right: R


    /**
     * Null both for the other side and when the stored value is itself null.
     */
    val leftOrNull get() = if(isLeft) left else null
    val rightOrNull get() = if(isRight) right else null

    /**
     * Distinct offsets make left(x) and right(x) usually hash differently; a null value adds 0.
     */
    override fun hashCode(): Int =
            if (isLeft) 1231 + (left?.hashCode() ?: 0)
            else 1237 + (right?.hashCode() ?: 0)

    override fun equals(other: Any?): Boolean =
            when {
                other is Either<*, *> -> when {
                    isLeft && other.isLeft -> left == other.left
                    isRight && other.isRight -> right == other.right
                    else -> false
                }
                else -> false
            }

    companion object {
        @JvmStatic
        fun <L> left(value: L): Either<L, Nothing> = Left(value)
        @JvmStatic
        fun <R> right(value: R): Either<Nothing, R> = Right(value)
    }
}
