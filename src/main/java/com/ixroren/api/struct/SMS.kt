/*
 * Models one SMS as read by Jackson from JSON keys such as entryid and date_created, and works out
 * which party is the other side of the conversation. Status is a string-backed value type with
 * three named constants, built from JSON through fromJson. Opponent wraps that other party,
 * compares by its displayed identity and can be written to and read from an Android Bundle.
 * fromNumber is parsed once when the SMS is built, and opponent and myNumber both pick a side from
 * direction.
 */
package com.ixroren.api.struct

import android.os.Bundle
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.type.Cents
import com.ixroren.api.type.EnumValue
import com.ixroren.api.type.KekuDateTime
import com.ixroren.core.model.type.OrderId
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.utils.BundleCodec

/** An incoming or outgoing SMS. */
data class SMS(
        @JsonProperty("entryid") val id: OrderId,
        @JsonProperty("direction") val direction: Direction,
        @JsonProperty("from") val from: String,
        @JsonProperty("to") val to: PhoneNumber?,
        @JsonProperty("text") val text: String,
        @JsonProperty("date_created") val createdAt: KekuDateTime,
        @JsonProperty("date_updated") val updatedAt: KekuDateTime,
        @JsonProperty("status") val status: Status,
        @JsonProperty("cost") val cost: Cents,
        @JsonProperty("rate") val rate: Cents,
        @JsonProperty("destination") val destination: String?
) {
    enum class Direction {
        incoming,
        outgoing;

        val isIncoming: Boolean get() = (this == incoming)
    }
    class Status(rawValue: String) : EnumValue<String>(rawValue) {
        companion object : CompanionObject<String, Status>(Status::class) {
            /**
             * Jackson calls this with the raw JSON string and gets a Status back through the
             * companion's valueOf.
             */
            @JvmStatic @JsonCreator fun fromJson(string: String): Status = valueOf(string)
            val pending = Status("pending")
            val delivered = Status("delivered")
            val failed = Status("failed")
        }
    }

    class Opponent(val name: String, val phoneNumber: PhoneNumber?) {
        constructor(phoneNumber: PhoneNumber): this(phoneNumber.e164String, phoneNumber)
        /**
         * A number takes priority over the name: name "Shop" with number +15550100 displays
         * "+15550100", while with no number it displays "Shop".
         */
        val displayName = phoneNumber?.e164String ?: name
        /**
         * Equality and hashCode both use only displayName, so two opponents with the same number
         * are equal even when their names differ.
         */
        override fun equals(other: Any?): Boolean =
            other is Opponent && other.displayName == this.displayName
        override fun hashCode(): Int = displayName.hashCode()
        override fun toString(): String = "Opponent(name: $name, phoneNumber: ${phoneNumber?.e164String})"
        companion object {
            val bundleCodec = object : BundleCodec<Opponent> {
                override fun writeBundle(value: Opponent, bundle: Bundle) {
                    bundle.putString("name", value.name)
                    bundle.putString("phoneNumber", value.phoneNumber?.e164String)
                }
                override fun readBundle(bundle: Bundle): Opponent {
                    // Throws if the name key is missing; writeBundle always puts one, so bundles
                    // written by this codec read back.
                    val name = bundle.getString("name")!!
                    // An absent or unparseable number becomes null, leaving an Opponent that is
                    // identified by its name.
                    val phoneNumber = bundle.getString("phoneNumber")?.let(PhoneNumber.Companion::parse)?.orNull()
                    return Opponent(name = name, phoneNumber = phoneNumber)
                }
            }
        }
    }

    /**
     * Null when from does not parse as a phone number, for example a sender shown as text.
     */
    val fromNumber: PhoneNumber? = PhoneNumber.parse(from).orNull()
    /**
     * Incoming messages face their sender and outgoing ones face their recipient, which is named
     * "?" when to is null.
     */
    val opponent: Opponent get() = if (isIncoming) Opponent(from, fromNumber)
                                         else      Opponent(to?.e164String ?: "?", to)
    /**
     * The opposite side from opponent: the recipient of incoming messages and the sender of
     * outgoing ones.
     */
    val myNumber: PhoneNumber? get() = if (isIncoming) to else fromNumber
    val isIncoming: Boolean get() = direction.isIncoming
    val isOutgoing: Boolean get() = !isIncoming
}
