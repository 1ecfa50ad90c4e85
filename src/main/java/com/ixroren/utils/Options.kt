/*
 * Extensions over Option; map goes through the wrapped nullable, so a mapper returning null yields
 * None.
 */
@file:JvmName("OptionKt")

package com.ixroren.utils

fun <T, U> Option<T>.map(mapper: (T) -> U): Option<U> = Option.fromNullable(nullable?.let(mapper))

fun <T : Any> Option<T>.getOrElse(elseBlock: () -> T): T =
  when (this) {
    is Some -> value
    else -> elseBlock()
  }

val Option<*>.isSome: Boolean
  get() = this is Some

val Option<*>.isNone: Boolean
  get() = this is None

fun <T> T?.toOption(): Option<T> = Option.fromNullable(this)
