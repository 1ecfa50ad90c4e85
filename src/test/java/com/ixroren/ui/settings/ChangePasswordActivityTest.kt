package com.ixroren.ui.settings

import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.ixroren.KekuApplication
import com.ixroren.api.ServerTestBase
import com.ixroren.api.signedIn
import com.ixroren.api.waitUntil
import com.ixroren.settings.SettingsCompat
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The settings screen's "Change password" opens this screen; the new password reaches the server. */
@RunWith(RobolectricTestRunner::class)
class ChangePasswordActivityTest : ServerTestBase() {

    private fun open() = Robolectric.buildActivity(ChangePasswordActivity::class.java,
        Intent(KekuApplication.context, ChangePasswordActivity::class.java)).setup().get()

    private fun ChangePasswordActivity.submit(old: String, new: String, confirmation: String) {
        findViewById<EditText>(R.id.old_password_input).setText(old)
        findViewById<EditText>(R.id.new_password_input).setText(new)
        findViewById<EditText>(R.id.new_password_confirmation_input).setText(confirmation)
        findViewById<Button>(R.id.submit_button).performClick()
    }

    @Test
    fun showsOneForm() {
        // The form is the layout root; its direct children must be exactly these four views, in
        // this order.
        val form = open().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals(listOf(R.id.old_password_input, R.id.new_password_input, R.id.new_password_confirmation_input, R.id.submit_button),
            (0 until form.childCount).map { form.getChildAt(it).id })
    }

    @Test
    fun changesThePasswordOnTheServer() {
        val credentials = signedIn(server, "+12015550151")
        // SettingsCompat keeps the store of the first test's Application (Robolectric makes one per
        // test), not the one the login wrote to: the screen checks the current password there
        SettingsCompat.setPassword(KekuApplication.context, credentials.password)

        open().submit(credentials.password, "newPass123", "newPass123")

        // The change reaches the server asynchronously; the locally stored password must follow as
        // well.
        waitUntil { server.account(credentials.login)!!.password == "newPass123" }
        waitUntil { SettingsCompat.getPassword(KekuApplication.context) == "newPass123" }
    }

    @Test
    fun refusesAWrongCurrentPassword() {
        // No sign-in is needed, and the refusal is asserted right after the click with no waiting,
        // so it must happen at once against the stored password.
        SettingsCompat.setPassword(KekuApplication.context, "oldPass123")
        val activity = open()
        activity.submit("wrongPass1", "newPass123", "newPass123")

        // A refused change clears the new-password field.
        assertEquals("", activity.findViewById<EditText>(R.id.new_password_input).text.toString())
        assertEquals(true, ShadowDialog.getLatestDialog()!!.isShowing)
    }
}
