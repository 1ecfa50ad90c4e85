/*
 * Jackson-mapped voicemail push payload with caller, callee and call id; the registry picks it for
 * the Voicemail type.
 */
package com.ixroren.core.push

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.core.model.type.CallId

data class Voicemail(

        @field:JsonProperty("from")
        val from: String,

        @field:JsonProperty("to")
        val to: String,

        @field:JsonProperty("call_id")
        val callId: CallId

) : PushNotificationData()
