/*
 * Holds a phone number exactly as given, and parses it and builds its display text lazily on first
 * use, with neither result serialized.
 */
package com.ixroren.core.model.type

import com.ixroren.utils.or

data class RawPhoneNumber(private val value: String) {
    override fun toString(): String = value
    @delegate:Transient
    val parsed by lazy { PhoneNumber.parse(value) }
    @delegate:Transient
    val formatted by lazy { parsed.orNull()?.prettyString or value }

    fun contains(substring: String) = value.contains(substring)
}
