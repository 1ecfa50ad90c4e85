/*
 * Push data for the start of an incoming call session, with every JSON field, including session
 * and call ids, declared non-null.
 */
package com.ixroren.core.push

import com.fasterxml.jackson.annotation.JsonProperty

data class IncomingCallStart(
        @field:JsonProperty("session_id") val sessionId: String,
        @field:JsonProperty("from") val from: String,
        @field:JsonProperty("to") val to: String,
        @field:JsonProperty("type") val type: String,
        @field:JsonProperty("call_id") val callId: String
) : PushNotificationData()
