/*
 * Stores a preference configurator as a single T.(U) -> Unit, flagged by whether it depends on the
 * setting's value. apply runs it on a preference with a value.
 */
package com.ixroren.ui.utils.settings

class Configuration<T, U> private constructor(
  val isDynamic: Boolean,
  private val impl: T.(U) -> Unit
) {

  fun apply(preference: T, value: U) {
    preference.impl(value)
  }

  companion object {
    fun <T> static(configurator: T.() -> Unit): Configuration<T, Any?> {
      return Configuration(
          false,
          { configurator() }
      )
    }

    fun <T, U> dynamic(configurator: T.(U) -> Unit): Configuration<T, U> {
      return Configuration(
          true,
          configurator
      )
    }
  }
}
