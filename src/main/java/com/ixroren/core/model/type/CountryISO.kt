/*
 * Represents a country as an upper-case code of Latin letters, built only through the companion,
 * which rejects any other characters. Input "GB" is stored as "UK", and equality and hashing use
 * the stored code, so "gb", "GB" and "uk" compare equal. Jackson reads and writes the bare code.
 */
package com.ixroren.core.model.type

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import java.util.Locale
import kotlin.jvm.JvmStatic

class CountryISO private constructor(rawIso: String) {

    companion object {
        private val latinLettersOnly = Regex("[a-zA-Z]+")

        @JvmStatic
        val US = fromRawValue("US")

        val CA = fromRawValue("CA")

        private fun isLatinString(string: String) : Boolean = latinLettersOnly.matches(string)

        /**
         * Null, empty or whitespace-only input gives null instead of throwing; other invalid input
         * still throws.
         */
        @JvmStatic
        fun fromNullableRawValue(rawValue: String?): CountryISO? = if (rawValue.isNullOrBlank()) null else fromRawValue(rawValue)

        @JvmStatic
        @JsonCreator
        fun fromRawValue(rawValue: String): CountryISO =
                if (isLatinString(rawValue)) CountryISO(rawValue.toUpperCase().ukGbFix())
                else throw IllegalArgumentException("\"$rawValue\" is not valid country ISO code")

        /**
         * Some countries have two separate ISO codes.
         * In our case UK & GB.
         * We use UK only and map all GB requests to UK.
         */
        private fun String.ukGbFix(): String = if (this == "GB") "UK" else this
    }

    private val rawIso: String = rawIso.toUpperCase(Locale.US)

    override fun toString(): String = rawIso

    @get:JsonValue
    val rawValue: String get() = rawIso

    override fun hashCode(): Int = rawIso.hashCode()
    override fun equals(other: Any?): Boolean = if (other is CountryISO) rawIso == other.rawIso else false
}
