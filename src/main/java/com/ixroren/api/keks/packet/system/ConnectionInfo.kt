/*
 * Connected-session payload built by Jackson; the last acknowledged message id may be null, but
 * the session id may not.
 */
package com.ixroren.api.keks.packet.system

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class ConnectionInfo @JsonCreator constructor(
    @JsonProperty("last_acked_message_id") val lastAckedMessageId: String?,
    @JsonProperty("session_id") val sessionId: String,
) : Payload()
