/*
 * Typed wrapper for a Long rule id, written to and read from JSON as the bare number, with
 * data-class equality.
 */
package com.ixroren.api.type

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.ixroren.core.model.type.Id

data class CallForwardingRuleId(
        @get:JsonValue
        override val raw: Long
) : Id<Long> {
    companion object {
        @JsonCreator
        @JvmStatic
        @JvmName("raw")
        fun raw(raw: Long) = CallForwardingRuleId(raw)
    }
}
