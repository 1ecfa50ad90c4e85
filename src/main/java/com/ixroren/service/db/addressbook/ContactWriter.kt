/*
 * Finds, creates and extends one support contact in the device address book through the
 * ContentResolver. findKekuContact looks it up by either of two display names or by a stored id.
 * addKekuToContacts inserts a raw contact with a name, photo, two phone numbers and an email in
 * one batch and returns the aggregated contact id. addPhoneToKekuContact adds another phone row to
 * a contact id found earlier. Callers must hold the contacts permissions named on each method.
 */
package com.ixroren.service.db.addressbook

import android.Manifest
import android.accounts.AccountManager
import android.content.ContentProviderOperation
import android.content.ContentProviderOperation.newInsert
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.RawContacts
import android.support.annotation.RequiresPermission
import com.ixroren.core.model.type.ContactId
import com.ixroren.infra.logNonFatalException
import com.ixroren.utils.db.getLong
import org.Keku.R
import java.io.ByteArrayOutputStream

object ContactWriter {

    private const val kekuContactName = "Callbridge"
    private const val legacyKekuContactName = "Callbridge Support"

    @RequiresPermission(anyOf = [
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS
    ])
    /**
     * Returns the _id of the first row the provider gives back. No sort order is passed, so when
     * several contacts match, which one comes first is not fixed. A null cursor or no match gives
     * null.
     */
    internal fun findKekuContact(context: Context, kekuContactId: ContactId?): ContactId? {
        val names = arrayOf(kekuContactName, legacyKekuContactName)
        val projection = arrayOf("_id", "lookup", "display_name")
        val nameSelection = "display_name= ? OR display_name = ?"
        // Also match by id when a previously stored contact id is known
        val selection = if (kekuContactId == null) nameSelection else "$nameSelection OR _id= ?"
        // With a known id the selection has a third placeholder, and the args are both names
        // followed by the id's rawString, matching the three "?" in order.
        val selectionArgs = if (kekuContactId == null) names else names + kekuContactId.rawString
        return context.contentResolver
                .query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, null)
                .use { cursor ->
                    if (cursor != null && cursor.moveToNext()) ContactId(cursor.getLong("_id"))
                    else null
                }
    }

    /**
     * Returns null without writing when the device has no account at all. It also returns null
     * when the batch or the follow-up query throws, because the catch below logs the error and
     * does not rethrow it.
     */
    @RequiresPermission(Manifest.permission.WRITE_CONTACTS)
    internal fun addKekuToContacts(context: Context): ContactId? {

        val accountManager = AccountManager.get(context)
        // Prefers the first account of type com.google and falls back to the first account of any
        // type. The raw contact is stored under that account.
        val gAccount = accountManager
                .getAccountsByType("com.google")
                .firstOrNull()
                ?: accountManager.accounts.firstOrNull()

        if (gAccount != null) {
            // The drawable is encoded to PNG bytes because the Photo data row stores the image as
            // a byte array.
            val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.empty_user_dial_img)
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream)
            val photo = stream.toByteArray()

            // Order matters: the raw contact insert must stay at index 0, because every data
            // insert takes its RAW_CONTACT_ID from result 0 through withValueBackReference. Moving
            // that insert would point the data rows at the wrong result.
            val listOperations = arrayListOf(
                    ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                            .withValue(RawContacts.ACCOUNT_NAME, gAccount.name)
                            .withValue(RawContacts.ACCOUNT_TYPE, gAccount.type)
                            .build(),
                    newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, kekuContactName)
                            .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, "")
                            .build(),
                    newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(CommonDataKinds.Photo.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.Photo.IS_SUPER_PRIMARY, 1)
                            .withValue(CommonDataKinds.Photo.PHOTO, photo)
                            .build(),
                    newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.Phone.NUMBER, "1-555-555-0100")
                            .withValue(CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                            .withValue(CommonDataKinds.Phone.LABEL, "Phone")
                            .build(),
                    newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.Phone.NUMBER, "55500")
                            .withValue(CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                            .withValue(CommonDataKinds.Phone.LABEL, "SMS")
                            .build(),
                    newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, "support@mail.example")
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM)
                            .withValue(ContactsContract.CommonDataKinds.Email.LABEL, "Email")
                            .build()
            )

            try {
                // The results returned by applyBatch line up with listOperations, so the first
                // result holds the URI of the new raw contact.
                val results = context.contentResolver.applyBatch(
                        ContactsContract.AUTHORITY,
                        listOperations
                )

                // The batch creates a raw contact, but lookups use aggregated contact ids, so the
                // CONTACT_ID of that raw contact is read back and returned. If the query finds no
                // row, error throws, and the catch below logs it before null is returned.
                results.firstOrNull()?.uri?.let { uri ->
                    context.contentResolver.query(uri, arrayOf(RawContacts.CONTACT_ID), null, null, null).use {
                        if (it == null || !it.moveToNext()) {
                            error("Failed to insert Callbridge contact")
                        } else {
                            return ContactId.raw(it.getString(0))
                        }
                    }
                }

            } catch (e: Exception) {
                logNonFatalException(e)
            }
        }
        return null
    }


    /**
     * Unlike addKekuToContacts, this method catches nothing. A missing raw contact raises
     * IllegalStateException, and provider errors from applyBatch reach the caller.
     */
    @RequiresPermission(Manifest.permission.WRITE_CONTACTS)
    internal fun addPhoneToKekuContact(context: Context, idOfKekuContact: ContactId, phoneNumber: String, label: String) {
        // A contact may have several raw contacts; the phone goes to the first one the query
        // returns.
        val rawContactId = context.contentResolver
                .query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID), "${RawContacts.CONTACT_ID} = ?", arrayOf(idOfKekuContact.rawString), null)
                .use { if (it != null && it.moveToNext()) it.getLong(0) else error("No raw contact for Callbridge contact") }
        val listOperations = arrayListOf(
                newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Phone.NUMBER, phoneNumber)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                        .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, label)
                        .build()
        )

        context.contentResolver.applyBatch(
                ContactsContract.AUTHORITY,
                listOperations
        )
    }
}
