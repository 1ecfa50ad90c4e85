package com.ixroren.ui.settings.callerid.extensions

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.ixroren.KekuApplication
import com.ixroren.api.ServerTestBase
import com.ixroren.api.await
import com.ixroren.api.http.request.v2.greetings.UploadGreeting
import com.ixroren.api.signedIn
import com.ixroren.api.waitUntil
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.stubserver.CallerIdRecord
import com.ixroren.stubserver.Media
import com.ixroren.ui.openCallerIdSelector
import com.ixroren.ui.player.PlayerView
import com.ixroren.ui.settings.callerid.CallerIdSelectorActivity
import java.io.File
import org.Keku.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Opened from the greeting row of a virtual number's settings (GreetingInputController): it plays
 * the rule's greeting from the server, and a deleted greeting leaves the rule without one.
 */
@RunWith(RobolectricTestRunner::class)
class GreetingActivityTest : ServerTestBase() {
    /**
     * These are the bytes uploaded as the greeting. The playback test compares the player's file
     * against them byte for byte.
     */
    private val recorded = Media.silentWav(3)

    /**
     * Holds what the deletion test needs after the screen is open: the caller screen, its greeting
     * row and the intent that started the greeting screen.
     */
    private class Opened(val login: String, val settings: CallerIdSelectorActivity, val greetingRow: View, val request: Intent, val screen: GreetingActivity)

    /** A virtual number of [phone]'s account whose rule has a greeting; its settings open the greeting screen. */
    private fun openTheRulesGreeting(phone: String, virtualNumber: String): Opened {
        val login = signedIn(server, phone).login
        // Gives the account a verified virtual number next to the signed-in one, so the selector
        // shows two rows.
        synchronized(server.state) { server.account(login)!!.callerIds += CallerIdRecord(virtualNumber, verified = true, virtual = true) }
        val keku = KekuApplication.keku
        val greeting = keku.apiClient.execute(UploadGreeting(File.createTempFile("greeting", ".wav").apply { writeBytes(recorded) })).await()
        // Puts the uploaded greeting on the virtual number's default extension, so the rule has a
        // greeting before any screen opens.
        keku.startExtensionManager(PhoneNumber.parse(virtualNumber).get()).await().updateDefaultExtension(null, greeting, false, null).await()

        val (settings, rows) = openCallerIdSelector(2)
        rows.map { it.findViewById<View>(R.id.callid_settings) }.single { it.visibility == View.VISIBLE }.performClick()
        // The settings load asynchronously, so the greeting section appears only after a wait.
        waitUntil { settings.findViewById<View>(R.id.greeting_section) != null }
        val row = settings.findViewById<View>(R.id.greeting_section)
        // This is a precondition: the row must report a custom greeting before the test acts.
        assertEquals(settings.getString(R.string.greetings_custom), row.findViewById<TextView>(R.id.greeting_selected).text.toString())

        row.findViewById<View>(R.id.greeting_details).performClick()
        // The intent is kept so that the greeting screen's result can later be handed back to the
        // settings screen by hand.
        val request = shadowOf(settings).nextStartedActivity
        return Opened(login, settings, row, request, Robolectric.buildActivity(GreetingActivity::class.java, request).setup().get())
    }

    @Test
    fun playsTheRulesGreeting() {
        val screen = openTheRulesGreeting("+12015550171", "+12125550171").screen
        val player = screen.findViewById<PlayerView>(R.id.greeting_player).player
        // The path is set only after the greeting has been fetched, and it points at a local file.
        waitUntil { player.mediaUrl != null }
        assertArrayEquals(recorded, File(player.mediaUrl!!).readBytes())
        // While a greeting exists, the record section stays hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.record_section).visibility)
    }

    @Test
    fun deletingTheGreeting_clearsTheRule() {
        val opened = openTheRulesGreeting("+12015550172", "+12125550172")
        val screen = opened.screen
        screen.onOptionsItemSelected(RoboMenuItem(R.id.menu_delete_greeting))
        // Deleting takes a confirmation; only the positive button goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The record section shows again once the greeting is gone.
        waitUntil { screen.findViewById<View>(R.id.record_section).visibility == View.VISIBLE }

        screen.finish()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Robolectric does not deliver the result on its own, so the test passes it to the
        // settings screen.
        shadowOf(opened.settings).receiveResult(opened.request, Activity.RESULT_OK, shadowOf(screen).resultIntent)

        // The server must keep no rule that still has a greeting, and the row must then read
        // "none".
        waitUntil { synchronized(server.state) { server.account(opened.login)!!.forwardingRules.none { it.greetingFileId != null } } }
        waitUntil { opened.greetingRow.findViewById<TextView>(R.id.greeting_selected).text.toString() == screen.getString(R.string.greetings_none) }
    }
}
