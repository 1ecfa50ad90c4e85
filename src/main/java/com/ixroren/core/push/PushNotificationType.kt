/*
 * Enum of push notification types, each bound to the wire string that Jackson writes through raw
 * and reads back through fromJson.
 */
package com.ixroren.core.push

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

import kotlin.jvm.JvmStatic

enum class PushNotificationType(@get:JsonValue val raw: String) {
    IncomingCall("incoming-call"),
    IncomingMessage("incoming-message"),
    IncomingCallStart("incoming_call_start"),
    Voicemail("voicemail"),
    MissedCalls("missed_calls");

    companion object {
        @JsonCreator
        @JvmStatic
        fun fromJson(raw: String): PushNotificationType? {
            // Exact, case-sensitive scan over every value; a string matching no raw gives null
            // instead of throwing.
            PushNotificationType.values().forEach { status ->
                if (status.raw == raw) return status
            }
            return null
        }
    }
}
