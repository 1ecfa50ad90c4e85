/*
 * Lists caller IDs from the user_v2 controller, parsing each element of the result list as a
 * CallerID, with the credentials policy set to Optional.
 */
package com.ixroren.api.http.request.v2.user

import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectListResultCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.struct.CallerID

class GetCallerIDList : ObjectListResultCommand<CallerID>(CallerID::class) {
    override val properties =
        Command.Properties(
            Controller.user_v2,
            "get-callerid-list",
            Command.CredentialsPolicy.Optional
        )
}
