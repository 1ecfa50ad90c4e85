/*
 * Turns call recording on or off by sending the flag under "value" to the settings controller's
 * "set-call-recording-enabled" action. No result object is expected.
 */
package com.ixroren.api.http.request.v2.settings

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.UnitCommand
import com.ixroren.api.http.impl.Controller

class SetCallRecordingEnabled(

        /*
         *
         * Required
         *
         */

        @field:JsonProperty("value") val value: Boolean

) : UnitCommand() {

    override val properties = Command.Properties(Controller.settings, "set-call-recording-enabled")
}
