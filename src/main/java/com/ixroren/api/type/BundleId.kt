/*
 * Open enum-like wrapper for integer bundle codes, serialized to JSON as the bare number.
 */
package com.ixroren.api.type

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

class BundleId(@get:JsonValue val raw: Int) : EnumValue<Int>(raw) {

    companion object : CompanionObject<Int, BundleId>(BundleId::class) {

        @JsonCreator
        @JvmStatic
        fun fromJson(raw: Int): BundleId = valueOf(raw)

        val VirtualNumber = enumValue(21)

        val CallRecordingSubscription = enumValue(240)
    }
}
