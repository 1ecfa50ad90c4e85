/*
 * Defines the recording states as named values, each created from its wire string, and lets
 * Jackson turn an incoming string into one of them.
 */
package com.ixroren.api.type

import com.fasterxml.jackson.annotation.JsonCreator
import kotlin.jvm.JvmField

class RecordingState(rawName: String) : EnumValue<String>(rawName) {
  companion object : CompanionObject<String, RecordingState>(RecordingState::class) {
    @JvmStatic @JsonCreator fun fromJson(string: String): RecordingState = valueOf(string)

    @JvmField val Unavailable = enumValue("unavailable")
    @JvmField val InProgress = enumValue("in_progress")
    @JvmField val Recording = enumValue("recording")
    @JvmField val Ready = enumValue("ready")
  }
}
