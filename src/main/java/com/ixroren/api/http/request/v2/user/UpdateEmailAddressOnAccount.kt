/*
 * Sends a new email address under the email-address key to the user_v2 controller, declaring
 * CredentialsPolicy.Required, and extends UnitCommand rather than a command with a result class.
 */
package com.ixroren.api.http.request.v2.user

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.UnitCommand
import com.ixroren.api.http.impl.Controller

class UpdateEmailAddressOnAccount(@field:JsonProperty("email-address") val email: String) : UnitCommand() {
    override val properties =
        Command.Properties(Controller.user_v2, "update-email-address-on-account", Command.CredentialsPolicy.Required)
}
