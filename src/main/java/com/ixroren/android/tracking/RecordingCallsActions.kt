/*
 * Call recording on and off states, each with the text sent as the tracking value.
 */
package com.ixroren.android.tracking

enum class RecordingCallsActions (override val value: String ) : Property.StringValue {
  Enabled ("Enabled"),
  Disabled ("Disabled")
}
