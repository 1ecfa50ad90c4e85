package com.ixroren.ui.settings.callerid

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.RadioButton
import com.ixroren.KekuApplication
import com.ixroren.api.ServerTestBase
import com.ixroren.api.signedIn
import com.ixroren.api.waitUntil
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opened as CallSelectionHandler opens it (for result); lists the server's caller ids and saves one. */
@RunWith(RobolectricTestRunner::class)
class CallerIdSelectorActivityTest : ServerTestBase() {

    @Test
    fun savesTheSelectedCallerId() {
        val phone = "+12015550161"
        val credentials = signedIn(server, phone)
        KekuApplication.keku.userSettings.callerId = null

        val intent = CallerIdSelectorActivity.Contract.startIntent(KekuApplication.context, Unit)
        val activity = Robolectric.buildActivity(CallerIdSelectorActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.callerid_list_view)
        waitUntil { list.adapter!!.itemCount > 0 }
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        list.getChildAt(0).findViewById<RadioButton>(R.id.callid_radio).performClick()

        activity.findViewById<Button>(R.id.callerid_done_button).performClick()

        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(phone.filter(Char::isDigit), KekuApplication.keku.userSettings.callerId!!.filter(Char::isDigit))
    }
}
