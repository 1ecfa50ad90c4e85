/*
 * Wraps a Long call identifier that Jackson writes as the bare number and reads back from either a
 * JSON number or a numeric string. Instances sort by raw value, and the companion builds one from
 * a String, Int, Long or existing CallId, with a String conversion that round-trips through
 * rawString.
 */
package com.ixroren.core.model.type

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.ixroren.utils.codec.Conversion
import kotlin.jvm.JvmStatic

data class CallId(@get:JsonValue override val raw: Long) : Id<Long>, Comparable<CallId> {

    /**
     * Compares raw values alone, so raw 5 against raw 9 gives -1 and equal raws give 0.
     */
    override fun compareTo(other: CallId): Int {
        return when {
            this.raw < other.raw -> -1
            this.raw > other.raw -> 1
            else -> 0
        }
    }

    companion object {

        @JvmStatic
        @JsonCreator
        fun fromLong(rawValue: kotlin.Long) = CallId(rawValue)

        @JvmStatic
        @JsonCreator
        fun fromString(rawValue: String) = CallId(rawValue.toLong())

        /**
         * A non-numeric String fails with NumberFormatException from toLong; any type not listed,
         * such as Double, throws IllegalArgumentException.
         */
        @JvmStatic
        fun fromRawValue(rawValue: Any) = when (rawValue) {
            is String -> fromString(rawValue)
            is Int -> CallId(rawValue.toLong())
            is Long -> CallId(rawValue)
            is CallId -> rawValue
            else -> throw IllegalArgumentException("Can't create CallId from raw value $rawValue of type ${rawValue.javaClass.name}")
        }

        /**
         * Turns a CallId into its decimal text and parses that text back with fromString.
         */
        val stringConversion = object : Conversion<String, CallId> {
            override fun reverseConvert(output: CallId): String = output.rawString
            override fun convert(input: String): CallId = CallId.fromString(input)
        }
    }
}
