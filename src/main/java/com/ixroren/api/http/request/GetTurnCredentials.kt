/*
 * A command with no request fields that sends get-turn-creds to the calls controller, its result
 * typed as TurnCredentialsWithTtl.
 */
package com.ixroren.api.http.request

import com.ixroren.api.http.Command
import com.ixroren.api.http.SingleItemListResultCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.struct.TurnCredentialsWithTtl

class GetTurnCredentials : SingleItemListResultCommand<TurnCredentialsWithTtl>(TurnCredentialsWithTtl::class) {
    override val properties = Command.Properties(Controller.calls, "get-turn-creds")
}
