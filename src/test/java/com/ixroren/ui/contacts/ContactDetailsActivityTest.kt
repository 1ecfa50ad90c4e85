/*
 * Opens the contact details screen through its Contract start intent under Robolectric and checks
 * it against contacts read from the device. addMarta registers a test contacts provider, inserts
 * data rows for contact 7, grants READ_CONTACTS and refreshes the permissions manager, then waits
 * until the contacts manager finds the contact, with an email when one was asked for. The tests
 * cover closing on an unknown id, the edit menu item handing off to the system editor, and the
 * invite dialog surviving recreation of the screen.
 */
package com.ixroren.ui.contacts

import android.Manifest
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.View
import com.ixroren.KekuApplication
import com.ixroren.api.ServerTestBase
import com.ixroren.api.waitUntil
import com.ixroren.core.model.type.ContactId
import com.ixroren.service.db.addressbook.ContactsSyncTest
import com.ixroren.ui.invite.InviteDialogFragment
import com.ixroren.utils.permissons.getPermissionsManager
import java.time.Duration
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Opened as ContactsListFragment opens it; a contact missing from the address book closes it. */
@RunWith(RobolectricTestRunner::class)
class ContactDetailsActivityTest : ServerTestBase() {

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private fun open(id: ContactId) = Robolectric.buildActivity(ContactDetailsActivity::class.java,
        ContactDetailsActivity.Contract.startIntent(KekuApplication.context, id)).setup().get()

    @Test
    fun closesWhenTheContactIsMissing() {
        // No provider row has this id, so the screen finishes itself during setup.
        assertTrue(open(ContactId.raw("424242")).isFinishing)
    }

    /** Marta Lind, contact 7, with a phone number and, when given, an email address. */
    private fun addMarta(email: String? = null) {
        // Registers the test provider under the contacts authority so the inserts below reach it.
        Robolectric.buildContentProvider(ContactsSyncTest.ContactsProvider::class.java).create(ContactsContract.AUTHORITY)
        // A null email is filtered out, so no email row with empty data is inserted.
        val rows = listOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE to "+1 201 555 0173",
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE to email).filter { it.second != null }
        rows.forEach { (mimetype, data) ->
            KekuApplication.context.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                // All rows share contact id, name and lookup key, so they read back as one
                // contact.
                put("contact_id", 7L); put("display_name", "Marta Lind"); put("lookup", "marta-7")
                put("display_name_source", ContactsContract.DisplayNameSources.STRUCTURED_NAME)
                put("mimetype", mimetype); put("data1", data)
            })
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Refreshed after the grant so the permissions manager sees READ_CONTACTS.
        KekuApplication.context.getPermissionsManager().refreshGrantedPermissions()
        // When an email was given, waits until it has loaded too, not just the phone row.
        waitUntil { KekuApplication.keku.contactsManager.findById(ContactId(7))?.let { email == null || it.emails.isNotEmpty() } == true }
    }

    @Test
    fun editOpensTheSystemEditor() {
        addMarta()
        val activity = open(ContactId(7))
        // None of these views may exist in the screen's layout.
        listOf(R.id.actionbar, R.id.contact_favorites_bttn, R.id.fandlname, R.id.tblcontPhone).forEach { assertNull(activity.findViewById(it)) }
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // Advances the main looper by one second so pending posted work runs before the menu is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNotNull(toolbar.menu.findItem(R.id.menu_edit_contact))
        shadowOf(activity).clickMenuItem(R.id.menu_edit_contact)

        val editor = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_EDIT, editor.action)
        // The editor is opened on the contact's lookup URI.
        assertEquals(KekuApplication.keku.contactsManager.findById(ContactId(7))!!.lookupUri, editor.data)
    }

    @Test
    fun theInviteDialogIsKeptWhenTheScreenIsRecreated() {
        addMarta(email = "marta@mail.example")
        val controller = Robolectric.buildActivity(ContactDetailsActivity::class.java,
            ContactDetailsActivity.Contract.startIntent(KekuApplication.context, ContactId(7))).setup()
        controller.get().findViewById<View>(R.id.contact_invite_or_free_call_bttn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Destroys and rebuilds the activity, so the dialog must come back from saved fragment
        // state, found by its tag.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val invite = controller.get().supportFragmentManager.findFragmentByTag("invite_dialog") as InviteDialogFragment
        assertEquals(listOf("marta@mail.example"), invite.emails)
        // With one email the dialog's list is expected to hold three rows.
        assertEquals(3, (invite.dialog as android.app.AlertDialog).listView.count)
    }
}
