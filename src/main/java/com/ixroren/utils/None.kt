/*
 * Empty Option singleton: its nullable is null, and it hashes by identity.
 */
package com.ixroren.utils

object None : Option<Nothing>(null) {
  override fun hashCode(): Int = System.identityHashCode(this)

  override fun toString(): String = "None"
}
