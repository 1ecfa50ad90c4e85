package com.ixroren.ui.dialer

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.ixroren.KekuApplication
import com.ixroren.api.ServerTestBase
import com.ixroren.api.signedIn
import com.ixroren.api.waitUntil
import com.ixroren.ui.call.prompt.CallPromptMenuAdapter
import com.ixroren.ui.call.prompt.CallSelectorKekuPromptDialogFragment
import com.ixroren.ui.main.MainActivity
import com.ixroren.ui.main.MainTab
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The keypad tab: a number typed and dialed opens the call-type prompt with the server stand-in's rates. */
@RunWith(RobolectricTestRunner::class)
class DialerTabFragmentTest : ServerTestBase() {

    @Test
    fun dialingANumberOfMoreThanSixCharacters_opensThePromptWithItsPrices() {
        signedIn(server, "+12015550181")
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            MainActivity.openWithTab(KekuApplication.context, MainTab.Dialer)).setup().get()
        val tab = activity.supportFragmentManager.findFragmentByTag(MainTab.Dialer.tag)!!.view!!
        // Only the digits typed below are mapped, and getValue throws for any other digit, so add
        // a key here before typing it.
        val keys = mapOf('0' to R.id.Button00, '1' to R.id.Button01, '2' to R.id.Button02, '3' to R.id.Button03,
            '4' to R.id.Button04, '5' to R.id.Button05, '7' to R.id.Button07, '8' to R.id.Button08)
        fun type(digits: String) = digits.forEach { tab.findViewById<View>(keys.getValue(it)).performClick() }
        fun prompts() = activity.supportFragmentManager.fragments.filterIsInstance<CallSelectorKekuPromptDialogFragment>()
        // Idling after the click commits the prompt dialog fragment before the fragments are
        // listed.
        val dial = { tab.findViewById<View>(R.id.dial_button).performClick(); shadowOf(Looper.getMainLooper()).idle() }

        // A long press on 0 enters "+", as the full input checked below shows.
        tab.findViewById<View>(R.id.Button00).performLongClick()
        type("44207")
        // "+44207" has only six characters, so dialing it must not open the prompt.
        dial()
        assertTrue(prompts().isEmpty())

        // Appends to the first six characters, so the refused dial left the input as it was:
        // "+44207" + "1838750" = "+442071838750".
        type("1838750")
        assertEquals("+442071838750", tab.findViewById<TextView>(R.id.dialer_input_view).text.toString())
        dial()
        val dialog = prompts().single().dialog!!
        assertEquals("Call +442071838750", dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
        val menu = dialog.findViewById<RecyclerView>(R.id.menu).adapter as CallPromptMenuAdapter
        // Rates arrive from the server asynchronously and fill the menu comments, so this waits
        // instead of asserting at once.
        waitUntil { menu.menu.any { it.comment.toString() == "Over Wi-Fi or mobile data ¢1.50/min" } }
        val sms = menu.menu.single { it.id == CallSelectorKekuPromptDialogFragment.Menu.SendSMS.id }
        assertTrue(sms.isEnabled)
        // The comment is passed as the message so a failure shows what was displayed.
        assertTrue(sms.comment.toString(), sms.comment.contains("¢4.00"))
    }
}
