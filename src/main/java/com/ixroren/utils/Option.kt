/*
 * Sealed optional wrapper; fromNullable maps null to None and anything else to Some.
 */
package com.ixroren.utils

sealed class Option<out T>(val nullable: T?) {
  companion object {
    @JvmName("fromNullable")
    fun <T> fromNullable(value: T?): Option<T> =
      when (value) {
        null -> None
        else -> Some(value)
      }
  }
}
