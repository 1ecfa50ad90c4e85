/*
 * Registers a push token with the user_v2 controller, sending its type, the token string and the
 * push protocol version under snake_case keys. It extends UnitCommand rather than a command that
 * parses a result class.
 */
package com.ixroren.api.http.request.v2.user

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.UnitCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.type.PushProtocolVersion
import com.ixroren.api.type.TokenType

class SaveDeviceToken(
    @field:JsonProperty("token_type") val tokenType: TokenType,
    @field:JsonProperty("token") val token: String,
    @field:JsonProperty("push_notifications_version") val protocolVersion: PushProtocolVersion
) : UnitCommand() {
    override val properties =
        Command.Properties(
            Controller.user_v2,
            "save-device-token"
        )
}
