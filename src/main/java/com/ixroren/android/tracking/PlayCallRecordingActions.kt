/*
 * Call recording playback entries, each with the text sent as a tracking value.
 */
package com.ixroren.android.tracking

enum class PlayCallRecordingActions (override val value: String) : Property.StringValue {
  Recents("Recents"),
  CallDetails("Call Details")
}
