/*
 * Sends a phone number and an activation code under the hyphenated keys that the user_v2 action
 * expects. It parses the reply into Result, which returns the number along with a login and a
 * password.
 */
package com.ixroren.api.http.request.v2.user

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.http.impl.DataPlacement
import com.ixroren.core.Credentials

@JsonInclude(JsonInclude.Include.NON_NULL)
class EnterVerificationCode(
    @field:JsonProperty("full-callerid") val phoneNumber: String,
    @field:JsonProperty("activation-code") val activationCode: String
) : ObjectCommand<EnterVerificationCode.Result>(Result::class, DataPlacement.DataObject) {

    override val properties = Command.Properties(Controller.user_v2, "verify-phone-number-activation-code")

    class Result @JsonCreator constructor(
        @JsonProperty("full-callerid") val phoneNumber: String,
        @JsonProperty("login") val login: String,
        @JsonProperty("password") val password: String
    ) {
        // A getter rather than a stored field, so each read builds a new Credentials from the
        // current login and password.
        val credentials
            get() = Credentials(login, password)
    }
}
