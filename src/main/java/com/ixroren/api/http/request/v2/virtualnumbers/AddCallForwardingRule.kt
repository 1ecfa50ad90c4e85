/*
 * Request that creates a call-forwarding rule for a source phone number on the virtualNumbers
 * controller and yields the new rule's id. The parser reads a Result from the response's data
 * object and maps it to its ruleId, so callers get a CallForwardingRuleId rather than the wrapper.
 */
package com.ixroren.api.http.request.v2.virtualnumbers

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectCommand
import com.ixroren.api.http.impl.CommandResultParser
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.http.impl.DataPlacement
import com.ixroren.api.http.impl.map
import com.ixroren.api.type.CallForwardingRuleId
import com.ixroren.api.type.Extension
import com.ixroren.api.type.FileId
import com.ixroren.core.model.type.PhoneNumber

/**
 * forwardPhoneNumber is nullable but has no default, so callers must pass it, even as null. fileId
 * and vmGreetingFile default to null.
 */
class AddCallForwardingRule(
    @JsonProperty("src_phone_number") val srcPhoneNumber: PhoneNumber,
    @JsonProperty("forward_phone_number") val forwardPhoneNumber: PhoneNumber?,
    @JsonProperty("extension") val extension: Extension,
    @JsonProperty("file_id") val fileId: FileId? = null,
    @JsonProperty("vm_enabled") val voicemailForwarding: Boolean,
    @JsonProperty("vm_greeting_file_id") val vmGreetingFile: FileId? = null
) :
    ObjectCommand<CallForwardingRuleId>(
        CommandResultParser.forClass(Result::class, DataPlacement.DataObject).map { it.ruleId }
    ) {
    override val properties = Command.Properties(Controller.virtualNumbers, "add-call-forwarding-rule")

    data class Result @JsonCreator constructor(@field:JsonProperty("rule_id") val ruleId: CallForwardingRuleId)
}
