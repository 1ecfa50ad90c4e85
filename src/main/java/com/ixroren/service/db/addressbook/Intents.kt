package com.ixroren.service.db.addressbook

import android.content.Intent
import android.provider.ContactsContract

/** Useful Android Intents when you're dealing with contact data.  */
object Intents {
    /**
     * Get an Intent that, when processed by Android, allows the user to create a new contact.
     *
     * @return The requested Intent.
     */
    fun addNewContact(): Intent {
        // Opens the system contact editor for a new raw contact.
        val intent = Intent(Intent.ACTION_INSERT)
        intent.type = ContactsContract.RawContacts.CONTENT_TYPE
        // Extra that asks the contacts app to close and return to the caller once the contact is
        // saved, instead of staying on the contact screen.
        setFinishActivityOnSaveCompleted(intent, true)
        return intent
    }

    /**
     * Get an Intent that, when processed by Android, allows the user to edit information about a
     * contact based on what you already know.
     *
     * @return The requested Intent.
     */
    fun editContact(contact: Contact): Intent {
        val intent = Intent(Intent.ACTION_EDIT)
        // The lookup URI keeps pointing at the contact even if its row id changes after
        // aggregation.
        intent.setDataAndType(contact.lookupUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE)
        setFinishActivityOnSaveCompleted(intent, true)
        return intent
    }

    /**
     * Get an Intent that, when processed by Android, allows the user to insert or update a phone
     * number for a contact based on what you already know.
     *
     * @return The requested Intent.
     */
    fun addPhoneToAddressBook(phoneNumber: String): Intent {
        // Lets the user choose an existing contact or create a new one, prefilled with the phone
        // number.
        val intent = Intent(Intent.ACTION_INSERT_OR_EDIT)
        intent.type = ContactsContract.Contacts.CONTENT_ITEM_TYPE
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber)
        setFinishActivityOnSaveCompleted(intent, true)
        return intent
    }

    /**
     * Get an Intent that, when processed by Android, allows the user to insert or update an email
     * address for a contact based on what you already know.
     *
     * @return The requested Intent.
     */
    fun addEmailToAddressBook(email: String): Intent {
        // Same as the phone flow, but prefills the email field.
        val intent = Intent(Intent.ACTION_INSERT_OR_EDIT)
        intent.type = ContactsContract.Contacts.CONTENT_ITEM_TYPE
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email)
        setFinishActivityOnSaveCompleted(intent, true)
        return intent
    }

    /**
     * Reads back the same extra key that the setter writes; defaults to false when absent.
     */
    private fun getFinishActivityOnSaveCompleted(intent: Intent): Boolean {
        return intent.getBooleanExtra("finishActivityOnSaveCompleted", false)
    }

    private fun setFinishActivityOnSaveCompleted(intent: Intent, value: Boolean) {
        intent.putExtra("finishActivityOnSaveCompleted", value)
    }
}
