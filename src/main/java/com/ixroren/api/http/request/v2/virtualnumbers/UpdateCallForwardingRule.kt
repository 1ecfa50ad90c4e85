/*
 * Request that sends new settings for an existing call-forwarding rule, found by rule_id, to the
 * virtualNumbers controller, with no result returned.
 */
package com.ixroren.api.http.request.v2.virtualnumbers

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.UnitCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.type.CallForwardingRuleId
import com.ixroren.api.type.Extension
import com.ixroren.api.type.FileId
import com.ixroren.core.model.type.PhoneNumber

/**
 * The fields match AddCallForwardingRule's except that rule_id takes the place of the source
 * number. The file_id value is held here as greetingFileId.
 */
class UpdateCallForwardingRule(
    @JsonProperty("rule_id") val ruleId: CallForwardingRuleId,
    @JsonProperty("forward_phone_number") val forwardPhoneNumber: PhoneNumber?,
    @JsonProperty("extension") val extension: Extension,
    @JsonProperty("file_id") val greetingFileId: FileId? = null,
    @JsonProperty("vm_enabled") val voicemailForwarding: Boolean,
    @JsonProperty("vm_greeting_file_id") val vmGreetingFile: FileId? = null
) :
    UnitCommand() {
    override val properties =
        Command.Properties(Controller.virtualNumbers, "update-call-forwarding-rule")
}
