/*
 * Request that deletes one call-forwarding rule, identified under the rule_id key, through the
 * virtualNumbers controller, and returns no value as a UnitCommand.
 */
package com.ixroren.api.http.request.v2.virtualnumbers

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.UnitCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.type.CallForwardingRuleId

class RemoveCallForwardingRule(@JsonProperty("rule_id") val ruleId: CallForwardingRuleId) :
    UnitCommand() {
    override val properties =
        Command.Properties(Controller.virtualNumbers, "remove-call-forwarding-rule")
}
