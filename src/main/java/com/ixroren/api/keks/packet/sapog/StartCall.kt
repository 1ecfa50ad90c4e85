/*
 * Payload with call_id, sdp, from and to strings, each bound to the matching JSON key;
 * SapogPayloadType tags it start_call.
 */
package com.ixroren.api.keks.packet.sapog

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class StartCall @JsonCreator constructor(
    @field:JsonProperty("call_id")
    override val callId: String,
    @field:JsonProperty("sdp")
    val sdp: String,
    @field:JsonProperty("from")
    val from: String,
    @field:JsonProperty("to")
    val to: String
) : SapogPayload()
