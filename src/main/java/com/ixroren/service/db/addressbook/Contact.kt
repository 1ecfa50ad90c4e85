/*
 * Holds one address-book contact: its id, optional stored name, phone and email lists, avatar URIs
 * and lookup key. Equality and hashing use only the id, stored name, phones and emails. A change
 * to an avatar or the lookup key therefore leaves two contacts equal, and AddressBook's
 * distinctUntilChanged does not emit a new list for it.
 */
package com.ixroren.service.db.addressbook

import android.net.Uri
import android.provider.ContactsContract

import com.ixroren.core.model.type.ContactId
import com.ixroren.utils.or

import java.util.Arrays

class Contact internal constructor(
    val id: ContactId,
    private val contactName: String?,
    val phoneNumbers: List<String>,
    val emails: List<String>,
    val avatarPreviewUri: Uri?,
    val avatarUri: Uri?,
    private val lookupKey: String
) {
    /**
     * Name of contact or its phone number or its email, in this priority.
     */
    val name: String?
        get() = if (contactName == null || contactName.isBlank()) {
            // A blank name counts as missing, so the first phone number is used, and if there is
            // none, the first email.
            phoneNumbers.firstOrNull() or emails.firstOrNull()
        } else {
            contactName
        }

    /**
     * Built anew on each access from the numeric id and the stored lookup key.
     */
    val lookupUri: Uri
        get() = ContactsContract.Contacts.getLookupUri(id.raw.toLong(), lookupKey)

    override fun hashCode(): Int {
        return Arrays.hashCode(arrayOf<Any?>(id, contactName, phoneNumbers, emails))
    }

    override fun equals(other: Any?): Boolean {
        return other is Contact
            && id == other.id
            && contactName == other.contactName
            && phoneNumbers == other.phoneNumbers
            && emails == other.emails
    }

    override fun toString(): String {
        return "Contact(id = $id, name = ${this.name}, phoneNumbers = $phoneNumbers, emails = $emails)"
    }
}
