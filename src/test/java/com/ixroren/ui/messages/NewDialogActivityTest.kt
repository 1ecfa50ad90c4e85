package com.ixroren.ui.messages

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import com.ixroren.KekuApplication
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The recipient picker as the SMS list starts it: a typed number is offered first and picked. */
@RunWith(RobolectricTestRunner::class)
class NewDialogActivityTest {

    @Test
    fun picksTheTypedNumber() {
        // The picker takes no input, hence Unit.
        val intent = NewDialogActivity.Contract.startIntent(KekuApplication.context, Unit)
        val activity = Robolectric.buildActivity(NewDialogActivity::class.java, intent).setup().get()

        activity.findViewById<EditText>(R.id.new_dialog_input).setText("+12015550177")
        val list = activity.findViewById<RecyclerView>(R.id.new_dialog_contacts_list)
        // The RecyclerView has no child views until it is measured and laid out; without this,
        // getChildAt(0) is null.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        // Lets the list update for the typed text run before a row is picked.
        ShadowLooper.idleMainLooper()
        // The typed number is offered as the first row.
        list.getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val picked = NewDialogActivity.Contract.readOutput(shadowOf(activity).resultIntent)
        assertEquals("+12015550177", picked.e164String)
    }
}
