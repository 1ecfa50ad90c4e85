/*
 * Incoming message push bound to hyphenated JSON keys such as from-name and entry-id; the entry id
 * is typed as OrderId, and only the two display names may be null.
 */
package com.ixroren.core.push

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.type.KekuDateTime
import com.ixroren.core.model.type.OrderId

data class IncomingMessage(
        @field:JsonProperty("body") val body: String,
        @field:JsonProperty("type") val type: String,
        @field:JsonProperty("from") val from: String,
        @field:JsonProperty("from-name") val fromName: String?,
        @field:JsonProperty("to") val to: String,
        @field:JsonProperty("to-name") val toName: String?,
        @field:JsonProperty("entry-id") val entryId: OrderId,
        @field:JsonProperty("date") val date: KekuDateTime
) : PushNotificationData()
