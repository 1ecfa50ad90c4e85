/*
 * Wraps a String order id that Jackson writes as a bare string and reads from either a JSON string
 * or a JSON number, the number being turned into its decimal text.
 */
package com.ixroren.core.model.type

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import kotlin.jvm.JvmStatic

data class OrderId(@get:JsonValue override val raw: String) : Id<String> {

	companion object {

		@JvmStatic
		@JsonCreator
		fun fromJson(rawValue: String) = OrderId(rawValue)

		@JvmStatic
		@JsonCreator
		fun fromJson(rawValue: Long) = OrderId(rawValue.toString())

		/**
		 * Ints and Longs become their decimal text, so 42 and 42L give equal OrderIds; any other
		 * type throws IllegalArgumentException.
		 */
		@JvmStatic
		fun fromRawValue(rawValue: Any) = when (rawValue) {
			is String -> OrderId(rawValue)
			is Int -> OrderId(rawValue.toString())
			is Long -> OrderId(rawValue.toString())
			is OrderId -> rawValue
			else -> throw IllegalArgumentException("Can't create OrderId from raw value $rawValue of type ${rawValue.javaClass.name}")
		}
	}
}
