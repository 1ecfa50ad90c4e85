package com.ixroren.ui.call

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.ixroren.KekuApplication
import com.ixroren.api.ServerTestBase
import com.ixroren.api.await
import com.ixroren.api.signUp
import com.ixroren.api.waitUntil
import com.ixroren.ui.call.prompt.ContactDetails
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The internet call screen opened for an outgoing call the way InternetCallAction opens it
 * (CallActivity.start with accepted = true), against the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class CallActivityTest : ServerTestBase() {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun outgoingCallShowsTheContactAndReachesTheCallControls() {
        val credentials = signUp(server, "+14155550123")
        server.addCredit(credentials.login, "5.00")
        KekuApplication.keku.getAuthenticationManager().authenticateAndRememberAccount(credentials).await()
        // Both the server and the calls manager have to see the connection before the call starts.
        waitUntil { server.isConnected(credentials.login) && KekuApplication.keku.callsManager.isConnected() }
        // RECORD_AUDIO is granted so the call screen does not stop at a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)

        // A plain activity acts as caller, so the intent that start issues can be taken from its
        // shadow and replayed.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        CallActivity.start(caller, ContactDetails(null, "Alice", null, "+12125550199"), "+12125550199", true)
        val activity = Robolectric.buildActivity(CallActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()

        assertEquals("Alice", activity.findViewById<TextView>(R.id.opponent_name).text.toString())
        val status = activity.findViewById<TextView>(R.id.call_status_view)
        // Idling inside the wait runs the status updates posted to the main thread.
        waitUntil { idle(); status.text.toString() == activity.getString(R.string.call_status_connected) }
        val serverCall = server.calls(credentials.login).single()
        assertEquals("+12125550199", serverCall.to)

        // The mic button mutes the audio of the current call.
        activity.findViewById<View>(R.id.free_call_mic_button).performClick()
        idle()
        val call = KekuApplication.keku.callsManager.currentCall.value.nullable!!
        assertTrue(call.audio.isMicrophoneMuted)

        activity.findViewById<View>(R.id.end_call_button).performClick()
        // Ending is checked on the server's record of the call, not only on the screen.
        waitUntil { idle(); server.call(serverCall.id)!!.ended }
        assertEquals(activity.getString(R.string.call_status_ended), status.text.toString())
        // The screen finishes shortly after the call ends; 1500 ms of main looper time covers
        // that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(activity.isFinishing)
    }
}
