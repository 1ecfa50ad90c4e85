/*
 * Request that lists the call-forwarding rules of one source phone number, sent under the
 * src_phone_number key to the virtualNumbers controller, with each result parsed as a
 * CallForwardingRule.
 */
package com.ixroren.api.http.request.v2.virtualnumbers

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectListResultCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.struct.CallForwardingRule
import com.ixroren.core.model.type.PhoneNumber

class GetCallForwardingRuleList(@JsonProperty("src_phone_number") val srcPhoneNumber: PhoneNumber) :
    ObjectListResultCommand<CallForwardingRule>(CallForwardingRule::class) {
    override val properties =
        Command.Properties(Controller.virtualNumbers, "get-call-forwarding-rules-list")
}
