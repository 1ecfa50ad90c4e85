package com.ixroren.api.http.request.v1.user

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.UnitCommand
import com.ixroren.api.http.impl.Controller

/**
 * Sets the account's new password; the current one travels as the request's credentials.
 */
class ChangePassword(@field:JsonProperty("newpassword") val newPassword: String) : UnitCommand() {
    /**
     * The command carries only the new password; no field here holds the current one.
     */
    override val properties = Command.Properties(Controller.user, "set-password")
}
