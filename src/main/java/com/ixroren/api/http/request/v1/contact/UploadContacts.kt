/*
 * Builds a unit command for the contact controller's "save-all-contacts-xml3" action, sending
 * contacts as JSON under short keys. The constructor is private, so instances come only from the
 * two factories: one sends an empty list with override true, the other sends the given list with
 * override false.
 */
package com.ixroren.api.http.request.v1.contact

import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.api.http.Command
import com.ixroren.api.http.UnitCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.core.model.type.ContactId

class UploadContacts private constructor(
    @JsonProperty("data") val contacts: List<ContactInfo>,
    override: Boolean
) : UnitCommand() {

    override val properties = Command.Properties(Controller.contact, "save-all-contacts-xml3")
    /**
     * The flag is serialized as the string "true" or "false" rather than a JSON boolean.
     */
    @JsonProperty("override") val override = override.toString()

    data class ContactInfo @JvmOverloads constructor(
        @JsonProperty("fn")  val firstName: String,
        @JsonProperty("ln")  val lastName: String,
        @JsonProperty("co")  val company: String?,
        @JsonProperty("id")  val contactId: ContactId,
        @JsonProperty("e")   val emails: List<Email>,
        @JsonProperty("p")   val phones: List<Phone>,
        @JsonProperty("cid") val cid: String? = null
    )

    data class Email @JvmOverloads constructor(
        @JsonProperty("a") val address: String,
        @JsonProperty("t") val type: String = "Email"
    )

    data class Phone @JvmOverloads constructor(
        @JsonProperty("n") val number: String,
        @JsonProperty("t") val type: String = "Phone"
    )

    companion object {

        @JvmStatic fun clear(): UploadContacts =
            UploadContacts(contacts = emptyList(), override = true)

        @JvmStatic fun upload(contacts: List<ContactInfo>): UploadContacts =
            UploadContacts(contacts = contacts, override = false)
    }
}
