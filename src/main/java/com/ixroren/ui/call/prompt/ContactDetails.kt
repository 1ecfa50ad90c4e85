/*
 * Holds a contact's number, with an optional id, name and number type, and offers two ways to
 * build one. Mutable has fields that can be set one by one and starts with an empty number. The
 * companion invoke makes ContactDetails(...) return an anonymous instance whose values cannot
 * change.
 */
package com.ixroren.ui.call.prompt

interface ContactDetails {

    val contactId: String?

    val contactName: String?

    val contactNumberType: String?

    val contactNumber: String

    class Mutable(
        override var contactId: String? = null,
        override var contactName: String? = null,
        override var contactNumberType: String? = null,
        override var contactNumber: String = ""
    ) : ContactDetails

    companion object {

        operator fun invoke(
            contactId: String?,
            contactName: String?,
            contactNumberType: String?,
            contactNumber: String
        ): ContactDetails = object : ContactDetails {

            override val contactId = contactId

            override val contactName = contactName

            override val contactNumberType = contactNumberType

            override val contactNumber = contactNumber
        }

    }

}
