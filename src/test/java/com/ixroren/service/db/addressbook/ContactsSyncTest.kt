package com.ixroren.service.db.addressbook

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import com.ixroren.KekuApplication
import com.ixroren.api.ServerTestBase
import com.ixroren.api.signUp
import com.ixroren.api.signedIn
import com.ixroren.api.type.KekuUserId
import com.ixroren.api.waitUntil
import com.ixroren.core.model.type.ContactId
import com.ixroren.utils.permissons.getPermissionsManager
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A contact added to the address book is uploaded to the server stand-in, and the Keku user among
 * the contacts is matched to it.
 */
@RunWith(RobolectricTestRunner::class)
class ContactsSyncTest : ServerTestBase() {

    /** Stands in for the system contacts provider: Data rows with the columns the address book reads. */
    class ContactsProvider : ContentProvider() {
        /**
         * Column order matters: query filters on index 4 (mimetype) and sorts on index 1
         * (display_name), then index 0 (contact_id).
         */
        private val columns = arrayOf("contact_id", "display_name", "display_name_source", "lookup", "mimetype", "data1",
            "photo_thumb_uri", "photo_uri")
        /**
         * Rows and the query count are shared between the test thread and the thread the app
         * queries from.
         */
        private val rows = CopyOnWriteArrayList<Array<Any?>>()
        @Volatile var queries = 0

        override fun onCreate() = true

        // The app selects by mime type (its selection args; every row is in a visible group) and sorts by name, then id.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
            val cursor = MatrixCursor(columns)
            // The selection string is ignored; only the mimetype is checked against the args. A
            // row without a String display_name or a Long contact_id makes the sort throw.
            rows.filter { it[4] in args.orEmpty() }.sortedWith(compareBy<Array<Any?>>({ it[1] as String }, { it[0] as Long })).forEach { cursor.addRow(it) }
            // The count rises after each read; the test waits on it before inserting.
            return cursor.also { queries++ }
        }

        override fun insert(uri: Uri, values: ContentValues): Uri {
            rows += columns.map { values.get(it) }.toTypedArray()
            // The change notification prompts the app to read the contacts again after the insert.
            context!!.contentResolver.notifyChange(uri, null)
            // Ids are the 1-based row count, so the first insert returns id 1.
            return ContentUris.withAppendedId(uri, rows.size.toLong())
        }

        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun addedContactIsUploadedAndMatchedToItsKekuUser() {
        // Registered under ContactsContract.AUTHORITY, so the app's resolver calls reach this
        // provider.
        val provider = Robolectric.buildContentProvider(ContactsProvider::class.java).create(ContactsContract.AUTHORITY).get()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Refreshed so the app sees the grant made just above.
        KekuApplication.context.getPermissionsManager().refreshGrantedPermissions()
        // Bob's number is the one the contact will carry, so the server can match the two.
        val bob = server.account(signUp(server, "+12015550172").login)!!
        val me = server.account(signedIn(server, "+12015550171").login)!!

        val contactsManager = KekuApplication.keku.contactsManager
        // Waiting for the first read makes the insert below arrive as a change, after the initial
        // load.
        waitUntil { provider.queries > 0 }
        KekuApplication.context.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put("contact_id", 7L); put("display_name", "Bob Stone"); put("lookup", "bob-7")
            put("display_name_source", ContactsContract.DisplayNameSources.STRUCTURED_NAME)
            // The formatted number has to come out as +12015550172 to match Bob's account.
            put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE); put("data1", "+1 (201) 555-0172")
        })

        waitUntil { contactsManager.kekuUsers[ContactId(7)] != null }
        assertEquals(KekuUserId(bob.userId), contactsManager.kekuUsers[ContactId(7)])
        // Read under the lock of server.state, as the server may still be writing the upload.
        val uploaded = synchronized(server.state) { me.contacts[7L]!! }
        // Only the first word of the display name "Bob Stone" is uploaded as the first name.
        assertEquals("Bob", uploaded.get("fn").asText())
        // The number is uploaded in E.164 form, without the spaces and brackets of data1.
        assertEquals("+12015550172", uploaded.get("p")[0].get("n").asText())
    }

    /** Stands in for the system contacts provider: contact 7's raw contact is 70; inserted Data rows are kept. */
    class RawContactsProvider : ContentProvider() {
        val inserted = CopyOnWriteArrayList<ContentValues>()

        override fun onCreate() = true

        /**
         * Only a lookup whose single argument is "7" finds raw contact 70; any other returns an
         * empty cursor.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf(ContactsContract.RawContacts._ID)).apply { if (args?.toList() == listOf("7")) addRow(arrayOf<Any>(70L)) }

        override fun insert(uri: Uri, values: ContentValues): Uri {
            inserted += values
            return ContentUris.withAppendedId(uri, inserted.size.toLong())
        }

        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun aLocalNumberIsAddedToTheRawContactOfTheKekuContact() {
        val provider = Robolectric.buildContentProvider(RawContactsProvider::class.java).create(ContactsContract.AUTHORITY).get()

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        KekuApplication.context.getPermissionsManager().refreshGrantedPermissions()

        // The last argument is a label; only raw contact id, mime type and number of the row are
        // checked.
        KekuApplication.keku.addressBook.addPhoneToKekuContact(ContactId(7), "+442071838750", "Smartdial for +12015550172")

        val row = provider.inserted.single()
        // The row is tied to raw contact 70, found through the query above.
        assertEquals(70L, row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID))
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, row.getAsString(ContactsContract.Data.MIMETYPE))
        assertEquals("+442071838750", row.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER))
    }
}
