/*
 * Describes the login request: it sends no body, since the payload is Unit, and targets the
 * "login" action on the user_v2rest controller with credentials required. The reply is read into
 * Result, whose annotations map the account, gate_server and turn_servers JSON keys.
 */
package com.ixroren.api.http.request.v2rest

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Api25Command
import com.ixroren.api.http.Command
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.struct.Account
import com.ixroren.api.struct.TurnCredentialsWithTtl
import com.ixroren.core.Credentials

class Login(credentials: Credentials) :
    Api25Command<Unit, Login.Result>(Result::class) {
    override val properties: Command.Properties =
        Command.Properties(Controller.user_v2rest, "login", Command.CredentialsPolicy.Required)
    override val payload = Unit

    data class Result @JsonCreator constructor(
        @field:JsonProperty("account") val account: Account,
        @field:JsonProperty("gate_server") val gateServer: String,
        @field:JsonProperty("turn_servers") val turnServers: List<TurnCredentialsWithTtl>
    )

    init {
        /**
         * Copies the constructor argument into the inherited credentials property, which the
         * Required policy above expects to be set.
         */
        this.credentials = credentials
    }
}
