/*
 * Fetches recent calls as a list of RecentCall objects, with credentials Required. The field-level
 * NON_NULL rule drops lastrecord from the request when lastEntryId is null, so the key is sent
 * only when a CallId is given.
 */
package com.ixroren.api.http.request.v2.user

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectListResultCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.struct.RecentCall
import com.ixroren.core.model.type.CallId

class GetRecentCallsList(
    @field:JsonInclude(JsonInclude.Include.NON_NULL)
    @field:JsonProperty("lastrecord") val lastEntryId: CallId?
) : ObjectListResultCommand<RecentCall>(RecentCall::class) {
    override val properties =
        Command.Properties(
            Controller.user_v2,
            "recent-calls-list",
            Command.CredentialsPolicy.Required
        )
}
