/*
 * Fetches the recording of one call, identified by the CallId sent as entry_id, and parses the
 * reply into a CallRecording. Its Properties pass CredentialsPolicy.Required explicitly.
 */
package com.ixroren.api.http.request.v2.user

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.http.impl.DataPlacement
import com.ixroren.api.struct.CallRecording
import com.ixroren.core.model.type.CallId

class GetCallRecording(
    @field:JsonProperty("entry_id") val entryId: CallId
) : ObjectCommand<CallRecording>(CallRecording::class, DataPlacement.DataObject) {
    override val properties =
        Command.Properties(
            Controller.user_v2,
            "get-call-recording",
            Command.CredentialsPolicy.Required
        )
}
