package com.ixroren.ui.contacts

import com.ixroren.KekuApplication
import com.ixroren.core.model.type.ContactId
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Opened as ContactsListFragment opens it; a contact missing from the address book closes it. */
@RunWith(RobolectricTestRunner::class)
class ContactDetailsActivityTest {

    @Test
    fun closesWhenTheContactIsMissing() {
        val intent = ContactDetailsActivity.Contract.startIntent(KekuApplication.context, ContactId.raw("424242"))
        val activity = Robolectric.buildActivity(ContactDetailsActivity::class.java, intent).setup().get()
        assertTrue(activity.isFinishing)
    }
}
