/*
 * Holds a dialling country code as digits only, accepting input with or without one leading plus
 * sign.
 */
package com.ixroren.core.model.type

import com.fasterxml.jackson.annotation.JsonCreator
import kotlin.jvm.JvmStatic

class CountryCode private constructor(val rawValue: String) {

	companion object {
		private val codeRegex = Regex("\\+?(\\d+)")

		@JvmStatic
		@JsonCreator
		fun raw(code: String) : CountryCode {
			return rawOrNull(code) ?: throw IllegalArgumentException("$code is not a country code")
		}

		@JvmStatic
		fun rawOrNull(code: String): CountryCode? {
			// For "+44" the regex matches and "44" is stored; "4a" fails and gives null.
			return if (codeRegex.matches(code)) CountryCode(code.removePrefix("+")) else null
		}


	}

	/**
	 * Puts the plus back, so a stored "44" prints as "+44".
	 */
	override fun toString(): String = "+$rawValue"
}
