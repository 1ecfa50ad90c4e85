/*
 * Represents a call forwarding rule, built from JSON by Jackson through the annotated constructor
 * and copied to and from an Android Bundle by a companion codec. writeBundle stores the id as a
 * long, each phone number and greeting as a nested bundle, and the voicemail flag as a boolean.
 * The optional forward number and greetings are written only when present, so readBundle turns an
 * absent key back into null. The extension has no nested bundle: its codec writes into and reads
 * from the rule's own bundle, so its keys share one namespace with the rule's keys.
 */
package com.ixroren.api.struct

import android.os.Bundle

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.type.CallForwardingRuleId
import com.ixroren.api.type.Extension
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.utils.BundleCodec

data class CallForwardingRule
@JsonCreator
constructor(
    @JsonProperty("rule_id")
    val id: CallForwardingRuleId,
    @JsonProperty("src_phone_number")
    val srcPhoneNumber: PhoneNumber,
    @JsonProperty("forward_phone_number")
    val forwardPhoneNumber: PhoneNumber?,
    @JsonProperty("extension")
    val extension: Extension,
    @JsonProperty("greeting")
    val greeting: Greeting?,
    @JsonProperty("vm_enabled")
    val voicemailForwarding: Boolean,
    @JsonProperty("vm_greeting_file_id")
    val voicemailGreeting: Greeting?,
) {
  companion object {
    /**
     * Bundle keys, separate from the JSON property names; writeBundle and readBundle must use the
     * same constant for each field or that value is lost on a round trip.
     */
    private const val RULE_ID_FIELD = "ruleId"
    private const val SRC_PHONE_NUMBER_FIELD = "srcPhoneNumber"
    private const val FWD_PHONE_NUMBER_FIELD = "fwdPhoneNumber"
    private const val GREETING_FIELD = "greeting"
    private const val VOICEMAIL_FORWARDING = "voicemailForwarding"
    private const val VOICEMAIL_GREETING = "voicemailGreeting"

    val bundleCodec: BundleCodec<CallForwardingRule> =
        object : BundleCodec<CallForwardingRule> {
          // The nested codecs come from each type's companion and are used for both directions.
          val phoneNumberCodec = PhoneNumber.bundleCodec
          val extensionCodec = Extension.bundleCodec
          val greetingCodec = Greeting.bundleCodec

          override fun writeBundle(value: CallForwardingRule, bundle: Bundle) {
            // Only the raw long is stored; readBundle wraps it back into a CallForwardingRuleId.
            bundle.putLong(RULE_ID_FIELD, value.id.raw)

            bundle.putBundle(
                SRC_PHONE_NUMBER_FIELD,
                phoneNumberCodec.createBundle(value.srcPhoneNumber))
            value.forwardPhoneNumber?.let {
              bundle.putBundle(FWD_PHONE_NUMBER_FIELD, phoneNumberCodec.createBundle(it))
            }
            value.greeting?.let {
              bundle.putBundle(GREETING_FIELD, greetingCodec.createBundle(it))
            }
            bundle.putBoolean(VOICEMAIL_FORWARDING, value.voicemailForwarding)
            value.voicemailGreeting?.let {
              bundle.putBundle(VOICEMAIL_GREETING, greetingCodec.createBundle(it))
            }

            // Extension fields are written directly into the rule's bundle
            extensionCodec.writeBundle(value.extension, bundle)
          }

          override fun readBundle(bundle: Bundle): CallForwardingRule {
            // getLong yields 0 for an absent key, so a bundle without an id still reads back, with
            // id 0.
            val id = CallForwardingRuleId(bundle.getLong(RULE_ID_FIELD))
            val srcPhoneNumber =
                phoneNumberCodec.readBundle(bundle.getBundle(SRC_PHONE_NUMBER_FIELD)!!)
            val fwdPhoneNumber =
                bundle.getBundle(FWD_PHONE_NUMBER_FIELD)?.let { phoneNumberCodec.readBundle(it) }
            // Reads from the top-level bundle, matching writeBundle, which puts the extension's
            // fields there.
            val extension = extensionCodec.readBundle(bundle)
            val greeting = bundle.getBundle(GREETING_FIELD)?.let { greetingCodec.readBundle(it) }
            // An absent key reads as false, so a missing flag means voicemail forwarding is off.
            val voicemailForwarding = bundle.getBoolean(VOICEMAIL_FORWARDING)
            val voicemailGreeting =
                bundle.getBundle(VOICEMAIL_GREETING)?.let { greetingCodec.readBundle(it) }

            return CallForwardingRule(
                id,
                srcPhoneNumber,
                fwdPhoneNumber,
                extension,
                greeting,
                voicemailForwarding,
                voicemailGreeting)
          }
        }
  }
}
