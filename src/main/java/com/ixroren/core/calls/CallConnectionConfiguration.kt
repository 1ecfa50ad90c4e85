/*
 * Connection settings for CallsClient.connect, bound to JSON fields sipgateServer and session_id.
 */
package com.ixroren.core.calls

import com.fasterxml.jackson.annotation.JsonProperty

data class CallConnectionConfiguration(
        @field:JsonProperty("sipgateServer") val sipgateServer: String,
        @field:JsonProperty("session_id") val sessionId: String?
)
