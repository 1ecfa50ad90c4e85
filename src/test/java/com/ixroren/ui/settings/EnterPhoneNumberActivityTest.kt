package com.ixroren.ui.settings

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import com.ixroren.KekuApplication
import com.ixroren.core.model.type.PhoneNumber
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The number entry the forwarding section opens, starting from the current forwarding number. */
@RunWith(RobolectricTestRunner::class)
class EnterPhoneNumberActivityTest {

    private fun open(start: PhoneNumber?) = Robolectric.buildActivity(EnterPhoneNumberActivity::class.java,
        EnterPhoneNumberActivity.Contract.startIntent(KekuApplication.context, EnterPhoneNumberActivity.Input(start))).setup().get()

    @Test
    fun returnsTheEnteredNumber() {
        val activity = open(PhoneNumber.parse("+12015550100").get())
        val input = activity.findViewById<EditText>(R.id.enter_phone_number_input)
        // The field starts with the given number in E.164 form.
        assertEquals("+12015550100", input.text.toString())

        input.setText("+12015550123")
        activity.findViewById<Button>(R.id.enter_phone_number_done).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result intent carries the entered number back to the caller.
        assertEquals("+12015550123", EnterPhoneNumberActivity.Contract.readOutput(shadowOf(activity).resultIntent).e164String)
    }

    @Test
    fun keepsTheScreenOpenForAnInvalidNumber() {
        // A null start number leaves the field empty.
        val activity = open(null)
        // "12" is too short to be a valid number, so the screen stays open and shows a dialog.
        activity.findViewById<EditText>(R.id.enter_phone_number_input).setText("12")
        activity.findViewById<Button>(R.id.enter_phone_number_done).performClick()
        assertFalse(activity.isFinishing)
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog()!!.isShowing)
    }
}
