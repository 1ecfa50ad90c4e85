package com.ixroren.ui.settings.callerid

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.ixroren.KekuApplication
import com.ixroren.api.ServerTestBase
import com.ixroren.api.signedIn
import com.ixroren.api.waitUntil
import com.ixroren.stubserver.CallerIdRecord
import com.ixroren.ui.openCallerIdSelector
import com.ixroren.ui.settings.EnterPhoneNumberActivity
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
        signedIn(server, phone)
        // Clears the stored caller id, so the value checked at the end can only come from the
        // selection.
        KekuApplication.keku.userSettings.callerId = null

        val intent = CallerIdSelectorActivity.Contract.startIntent(KekuApplication.context, Unit)
        val activity = Robolectric.buildActivity(CallerIdSelectorActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.callerid_list_view)
        // The rows arrive from the server asynchronously, and the list must be laid out before
        // getChildAt can return them.
        waitUntil { list.adapter!!.itemCount > 0 }
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        list.getChildAt(0).findViewById<RadioButton>(R.id.callid_radio).performClick()

        activity.findViewById<Button>(R.id.callerid_done_button).performClick()

        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Compares digits only, so the check does not depend on how the stored number is
        // formatted.
        assertEquals(phone.filter(Char::isDigit), KekuApplication.keku.userSettings.callerId!!.filter(Char::isDigit))
    }

    @Test
    fun aForwardingNumberEnteredWhileForwardingIsOff_isKept() {
        val login = signedIn(server, "+12015550162").login
        // The account then has two caller ids, the signed-in number and this virtual one, which
        // matches the 2 passed to openCallerIdSelector.
        synchronized(server.state) { server.account(login)!!.callerIds += CallerIdRecord("+12125550162", verified = true, virtual = true) }
        val (settings, rows) = openCallerIdSelector(2)
        // single fails the test unless exactly one row shows its settings button.
        rows.map { it.findViewById<View>(R.id.callid_settings) }.single { it.visibility == View.VISIBLE }.performClick()
        waitUntil { settings.findViewById<View>(R.id.forwarding_section) != null }

        settings.findViewById<View>(R.id.forwarding_details).performClick()
        // Robolectric does not run the started activity. The test builds it from the captured
        // intent and hands its result back by hand.
        val request = shadowOf(settings).nextStartedActivity
        val entry = Robolectric.buildActivity(EnterPhoneNumberActivity::class.java, request).setup().get()
        entry.findViewById<EditText>(R.id.enter_phone_number_input).setText("+442071838750")
        entry.findViewById<Button>(R.id.enter_phone_number_done).performClick()
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, shadowOf(entry).resultIntent)

        // The entered number is shown at once and is also saved on the server as the only
        // forwarding rule, although forwarding is off.
        assertEquals("+442071838750", settings.findViewById<TextView>(R.id.forward_number).text.toString())
        waitUntil { synchronized(server.state) { server.account(login)!!.forwardingRules.singleOrNull()?.forwardPhone } == "+442071838750" }
    }
}
