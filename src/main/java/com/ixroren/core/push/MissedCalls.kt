/*
 * Jackson-mapped payload of a missed-calls push: per-caller entries plus a total count, as one
 * PushNotificationData subtype.
 */
package com.ixroren.core.push

import com.fasterxml.jackson.annotation.JsonProperty

data class MissedCalls(

        @field:JsonProperty("calls")
        val calls: List<Entry>,

        @field:JsonProperty("total_count")
        val totalCount: Int

) : PushNotificationData() {

    data class Entry(
            @field:JsonProperty("count")
            val count: Int,

            @field:JsonProperty("name")
            val fromName: String?,

            @field:JsonProperty("phone_number")
            val fromNumber: String
    )
}
