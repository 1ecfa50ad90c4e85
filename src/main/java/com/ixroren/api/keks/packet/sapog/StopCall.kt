/*
 * Payload with call_id and a nullable reason string; SapogPayloadType tags it stop_call.
 */
package com.ixroren.api.keks.packet.sapog

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class StopCall @JsonCreator constructor(
    @field:JsonProperty("call_id")
    override val callId: String,
    @field:JsonProperty("reason")
    val reason: String?
) : SapogPayload()
