package com.ixroren.api.http.request.v1.user

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.UnitCommand
import com.ixroren.api.http.impl.Controller

/**
 * Turns the low-balance notification on or off; sent as the text "true" or "false" under "switch".
 */
class SetBalanceNotificationState(isEnabled: Boolean) : UnitCommand() {
    override val properties = Command.Properties(Controller.user, "remaining-balance-notification")

    /**
     * Kept as a String so the JSON holds the text "true" or "false" rather than a boolean.
     */
    @field:JsonProperty("switch")
    val isEnabled = isEnabled.toString()
}
