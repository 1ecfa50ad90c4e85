/*
 * A named tracking property that holds either a string or a number. Because the class is sealed,
 * the two nested classes are its only subtypes.
 */
package com.ixroren.android.tracking

sealed class Property<T> {

  abstract val name: String
  abstract val value: T

  companion object {
    /**
     * Unwraps the enum text, so Property("tab", MainScreenTab.Calls) gives a StringProperty whose
     * value is "Calls".
     */
    operator fun invoke(name: String, value: StringValue): Property<String> = invoke(name, value.value)
    operator fun invoke(name: String, value: String): Property<String> = StringProperty(name, value)
    operator fun invoke(name: String, value: Number): Property<Number> = NumberProperty(name, value)
  }
  class StringProperty(override val name: String,
                       override val value: String) : Property<String>()

  class NumberProperty(override val name: String,
                       override val value: Number) : Property<Number>()

  interface StringValue {
    val value: String
  }

}
