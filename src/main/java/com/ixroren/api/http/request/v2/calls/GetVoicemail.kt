/*
 * Asks the calls controller's "get-voicemail" action for the voicemail of one call, sending its id
 * under the JSON key "call_id" and parsing the reply's data object into a Voicemail.
 */
package com.ixroren.api.http.request.v2.calls

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.http.impl.DataPlacement
import com.ixroren.api.struct.Voicemail
import com.ixroren.core.model.type.CallId

class GetVoicemail(

        /*
         *
         * Required
         *
         */

        @field:JsonProperty("call_id") val callId: CallId

) : ObjectCommand<Voicemail>(Voicemail::class, DataPlacement.DataObject) {

    /**
     * Credentials are marked Required, so this command is built to be sent with them.
     */
    override val properties =
            Command.Properties(Controller.calls, "get-voicemail", Command.CredentialsPolicy.Required)

}
