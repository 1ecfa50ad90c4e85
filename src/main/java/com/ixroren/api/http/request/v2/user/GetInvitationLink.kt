/*
 * Requests an invitation link with no body fields and parses the reply into Result, which holds
 * the link url and its code.
 */
package com.ixroren.api.http.request.v2.user

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.http.impl.DataPlacement

@JsonInclude(JsonInclude.Include.NON_NULL)
class GetInvitationLink : ObjectCommand<GetInvitationLink.Result>(Result::class, DataPlacement.DataObject) {

    override val properties = Command.Properties(Controller.user_v2, "get-invitation-link")

    /**
     * JsonCreator lets Jackson build this read-only class through its constructor, matching each
     * parameter to the JSON key named in its JsonProperty.
     */
    class Result @JsonCreator constructor(
        @JsonProperty("url") val url: String,
        @JsonProperty("code") val code: String
    )
}
