/*
 * Reads contacts data rows from an Android Cursor through column-name helpers and answers what the
 * current row holds. Callers call init, loop while isValid, and call advance; every getter reads
 * only the row the cursor sits on, so the cursor position is the shared state. A row counts as
 * email or phone by its MIMETYPE, and a name counts as real only when its source is structured,
 * phonetic, organization or nickname.
 */
package com.ixroren.service.db.addressbook

import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract

import com.ixroren.utils.db.getInt
import com.ixroren.utils.db.getLong
import com.ixroren.utils.db.getString
import com.ixroren.utils.db.isNotNull
import com.ixroren.utils.db.isNull

class CursorAdapter(private val cursor: Cursor) {

    /**
     * Returns false when the cursor has no rows; it must run before any getter, because a new
     * cursor sits before the first row.
     */
    fun init(): Boolean {
        return cursor.moveToFirst()
    }

    fun advance(): Boolean {
        return cursor.moveToNext()
    }

    /**
     * This is the loop guard: it becomes false once advance moves past the last row.
     */
    fun isValid(): Boolean {
        return !cursor.isAfterLast
    }

    fun getId(): Long {
        return cursor.getLong("contact_id")
    }

    fun hasId(): Boolean {
        return cursor.isNotNull("contact_id")
    }

    fun hasData(): Boolean {
        return cursor.isNotNull(ContactsContract.Data.DATA1)
    }

    fun getName(): String? {
        return cursor.getString("display_name")
    }

    /**
     * Gives the display name only when hasName accepts its source; any other or null source gives
     * null, while getName returns it either way.
     */
    fun getNameOption(): String? {
        return if (hasName()) getName() else null
    }

    fun getData(): String {
        return cursor.getString(ContactsContract.Data.DATA1)
    }

    /**
     * Any exception while reading the thumbnail column or parsing it yields null instead of
     * propagating.
     */
    fun getAvatarPreviewUri() = try {
        Uri.parse(cursor.getString(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI))
    } catch (_: Exception) { null }

    /**
     * Any exception while reading the photo column or parsing it yields null.
     */
    fun getAvatarUri() = try {
        Uri.parse(cursor.getString(ContactsContract.Contacts.PHOTO_URI))
    } catch (_: Exception) { null }

    /**
     * A null MIMETYPE compares unequal to the constant, so that row is neither email nor phone.
     */
    fun isEmailRow(): Boolean {
        return getMimeType().equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
    }

    fun isPhoneNumberRow(): Boolean {
        return getMimeType().equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
    }

    fun isEmailOrPhoneNumberRow(): Boolean {
        return isEmailRow() || isPhoneNumberRow()
    }

    private fun getNameSource(): Int? {
        return if (cursor.isNull(ContactsContract.Contacts.DISPLAY_NAME_SOURCE)) null
        else cursor.getInt(ContactsContract.Contacts.DISPLAY_NAME_SOURCE) }


    private fun getMimeType(): String? {
        return cursor.getString(ContactsContract.Data.MIMETYPE)
    }

    /**
     * Reads DISPLAY_NAME_SOURCE up to four times; a null source makes every clause false.
     */
    private fun hasName()
        = getNameSource()?.equals(ContactsContract.DisplayNameSources.STRUCTURED_NAME) == true ||
                getNameSource()?.equals(ContactsContract.DisplayNameSources.STRUCTURED_PHONETIC_NAME) == true ||
                getNameSource()?.equals(ContactsContract.DisplayNameSources.ORGANIZATION) == true ||
                getNameSource()?.equals(ContactsContract.DisplayNameSources.NICKNAME) == true

    /**
     * Reads id, data and avatar from the current row, so it should be called only while the cursor
     * sits on a valid row.
     */
    override fun toString(): String {
        return "${this.javaClass.simpleName}(Position: ${cursor.position}, ID: [${getId()}], Name: [${getName()}], Has Name?: [${hasName()}], " +
                "isEmail: [${isEmailRow()}], isPhone: [${isPhoneNumberRow()}], data: [${getData()}], avatar: [${getAvatarUri()}])"
    }


    fun getLookupKey(): String {
        return cursor.getString(ContactsContract.Contacts.LOOKUP_KEY)
    }

}
