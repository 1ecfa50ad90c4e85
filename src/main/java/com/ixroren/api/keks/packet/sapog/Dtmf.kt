/*
 * Payload with call_id, signal and integer duration JSON keys; Kotlin callers that omit duration
 * get 160.
 */
package com.ixroren.api.keks.packet.sapog

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class Dtmf @JsonCreator constructor(
    @field:JsonProperty("call_id")
    override val callId: String,
    @field:JsonProperty("signal")
    val signal: String,
    @field:JsonProperty("duration")
    val duration: Int = 160
) : SapogPayload()
