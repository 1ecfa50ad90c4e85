/*
 * Reads whether call recording is on, using the settings controller's "get-call-recording-enabled"
 * action. The parser reads the embedded data as a Result and then maps it to its Boolean, so
 * callers receive a plain Boolean.
 */
package com.ixroren.api.http.request.v2.settings

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectCommand
import com.ixroren.api.http.impl.CommandResultParser
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.http.impl.DataPlacement
import com.ixroren.api.http.impl.map

class GetCallRecordingEnabled : ObjectCommand<Boolean>(
        CommandResultParser.forClass(GetCallRecordingEnabled.Result::class, DataPlacement.EmbeddedData)
                .map { it.isEnabled }
) {

    override val properties = Command.Properties(Controller.settings, "get-call-recording-enabled")

    // Matches the reply's single "value" key. The map step in the constructor unwraps it.
    class Result(@field:JsonProperty("value") val isEnabled: Boolean)
}
