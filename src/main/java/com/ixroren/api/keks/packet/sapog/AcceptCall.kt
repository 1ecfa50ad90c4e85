/*
 * Payload with call_id and sdp strings, each mapped to that JSON key; SapogPayloadType tags it
 * accept_call.
 */
package com.ixroren.api.keks.packet.sapog

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class AcceptCall @JsonCreator constructor(
    @field:JsonProperty("call_id")
    override val callId: String,
    @field:JsonProperty("sdp")
    val sdp: String
) : SapogPayload()
