package com.ixroren.ui.messages

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ixroren.KekuApplication
import com.ixroren.api.ServerTestBase
import com.ixroren.api.signedIn
import com.ixroren.api.struct.SMS
import com.ixroren.api.waitUntil
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.ui.appIntents
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The conversation screen as a notification opens it, with a message the server delivered. */
@RunWith(RobolectricTestRunner::class)
class SMSDialogActivityTest : ServerTestBase() {

    @Test
    fun showsTheConversationWithTheOpponent() {
        val credentials = signedIn(server, "+12015550141")
        server.deliverSms(credentials.login, "+12015550199", "Hello from the server")
        // Pulls the delivered message into the local conversations before the screen opens.
        KekuApplication.keku.dialogsManager.refresh()

        val opponent = SMS.Opponent(PhoneNumber.parse("+12015550199").get())
        val activity = Robolectric.buildActivity(SMSDialogActivity::class.java, appIntents.openSmsActivityForOpponent(opponent)).setup().get()

        assertEquals(opponent, activity.opponent)
        val list = activity.findViewById<RecyclerView>(R.id.messages_list_view)
        // Messages load asynchronously; the list is laid out only once the single message is
        // there.
        waitUntil { list.adapter!!.itemCount == 1 }
        // Child views exist only after measure and layout.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        assertEquals("Hello from the server", list.getChildAt(0).findViewById<TextView>(R.id.message_text).text.toString())
    }

    @Test
    fun sendingWithoutCredit_saysTheBalanceIsTooLow() {
        // This newly signed-in account has no credit, which is what makes the send below fail.
        signedIn(server, "+12015550142")
        // Set before the screen is built, so the screen starts with a caller ID.
        KekuApplication.keku.userSettings.callerId = "+12015550142"
        val opponent = SMS.Opponent(PhoneNumber.parse("+12015550198").get())
        val activity = Robolectric.buildActivity(SMSDialogActivity::class.java, appIntents.openSmsActivityForOpponent(opponent)).setup().get()
        val send = activity.findViewById<View>(R.id.send_button)
        // Clicking before the button is enabled would do nothing.
        waitUntil { send.isEnabled }

        activity.findViewById<EditText>(R.id.message_input).setText("Are you there?")
        send.performClick()

        val message = activity.getString(R.string.sms_low_balance)
        // Compared with the app's own string resource, so wording or locale changes don't break
        // the test.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() == message }
    }
}
