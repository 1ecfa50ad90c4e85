/*
 * Null-aware extensions where each treats a null receiver as absent, filtering, testing,
 * defaulting, throwing or pairing without explicit null checks.
 */
package com.ixroren.utils

fun <T> T?.filterNull(predicate: T.() -> Boolean): T? = takeIf { it != null && it.predicate() }

/**
 * A null receiver stays null, because takeUnless keeps it when the condition is false.
 */
fun <T> T?.filterNot(predicate: T.() -> Boolean): T? = takeUnless { it != null && it.predicate() }

fun <T> T?.exists(predicate: T.() -> Boolean): Boolean = this?.predicate() ?: false

inline fun <T, U : T> T?.or(alternativeSupplier: () -> U): T =
  if (this == null) alternativeSupplier() else this

fun <T> T?.orElseThrow(exceptionSupplier: () -> Throwable): T =
  this ?: throw exceptionSupplier()

fun <T, U> T?.zip(other: U?): Pair<T, U>? {
  return if (this != null && other != null) {
    this to other
  } else {
    null
  }
}

infix fun <T, U : T> T?.or(alternative: U): T {
  return if (this == null) alternative else this
}
