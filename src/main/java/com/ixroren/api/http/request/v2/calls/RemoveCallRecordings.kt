/*
 * Asks the calls controller's "remove-call-recordings" action to delete recordings, sending the
 * given call ids as the JSON list "entry-ids" and expecting no result object.
 */
package com.ixroren.api.http.request.v2.calls

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.UnitCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.core.model.type.CallId

class RemoveCallRecordings(

        /*
         *
         * Required
         *
         */

        @field:JsonProperty("entry-ids")
        val numbers: List<CallId>

) : UnitCommand() {

    /**
     * No credentials policy is passed here, so whatever default Command.Properties declares
     * applies.
     */
    override val properties: Command.Properties =
            Command.Properties(Controller.calls, "remove-call-recordings")

}
