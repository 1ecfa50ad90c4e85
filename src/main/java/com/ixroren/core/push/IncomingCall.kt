/*
 * Incoming-call push notification bound by Jackson to the annotated JSON keys; type and date must
 * be present, while caller and callee numbers and names are nullable.
 */
package com.ixroren.core.push

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.type.KekuDateTime

data class IncomingCall(
        @field:JsonProperty("type") val type: String,
        @field:JsonProperty("from") val from: String?,
        @field:JsonProperty("from-name") val fromName: String?,
        @field:JsonProperty("to") val to: String?,
        @field:JsonProperty("to-name") val toName: String?,
        @field:JsonProperty("date") val date: KekuDateTime
) : PushNotificationData()
