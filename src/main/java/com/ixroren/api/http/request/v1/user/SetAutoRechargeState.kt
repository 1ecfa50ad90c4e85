package com.ixroren.api.http.request.v1.user

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.UnitCommand
import com.ixroren.api.http.impl.Controller

/**
 * Auto-recharge amount in dollars; 0 turns auto-recharge off. The switch is sent as the text
 * "true" or "false", as the server expects.
 */
class SetAutoRechargeState(@field:JsonProperty("auto_recharge_amount") val amount: Int) : UnitCommand() {
    override val properties = Command.Properties(Controller.user, "auto-recharge")

    /**
     * Derived from amount: 5 gives "true", while 0 or a negative amount gives "false".
     */
    @field:JsonProperty("auto_recharge")
    val isEnabled = (amount > 0).toString()
}
