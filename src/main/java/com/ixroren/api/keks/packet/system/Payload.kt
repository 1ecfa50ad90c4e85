/*
 * Sealed base for system payloads, each of which reports its own type.
 */
package com.ixroren.api.keks.packet.system

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.keks.packet.common.PayloadType

sealed class Payload {
    /**
     * Not stored: it is computed from the runtime class on every read and serialized as "type".
     */
    @get:JsonProperty(value = "type")
    val type: SystemPayloadType
        get() = PayloadType.byClass(this::class)
}
