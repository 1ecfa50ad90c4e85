package com.ixroren.ui.recents

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.ixroren.KekuApplication
import com.ixroren.api.await
import com.ixroren.api.http.request.v2.user.GetRecentCallsList
import com.ixroren.api.signedIn
import com.ixroren.api.useServer
import com.ixroren.api.waitUntil
import com.ixroren.api.struct.RecentCall
import com.ixroren.core.model.type.CallId
import com.ixroren.service.db.ContSyncDbHandler
import com.ixroren.stubserver.CallRecord
import com.ixroren.stubserver.KekuServer
import java.math.BigDecimal
import java.time.Duration
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The details of a stored recent call, opened with the input RecentCallsAdapter writes. */
@RunWith(RobolectricTestRunner::class)
class RecentCallDetailActivityTest {

    private fun open(callId: CallId): RecentCallDetailActivity {
        val intent = Intent(KekuApplication.context, RecentCallDetailActivity::class.java)
        // startPlay = false keeps the recording from playing on open.
        RecentCallDetailActivity.Contract.writeInput(RecentCallDetailActivity.Input(callId, startPlay = false), intent)
        return Robolectric.buildActivity(RecentCallDetailActivity::class.java, intent).setup().get()
    }

    /** Signs up, gives the account a call of [seconds] to London, and stores it as the recents list does. */
    private fun storedCall(server: KekuServer, seconds: Int, recording: String): RecentCall {
        useServer(server)
        val credentials = signedIn(server, "+12015550102")
        // The server answers requests on its own threads, so its state is edited under the lock of
        // server.state.
        synchronized(server.state) {
            val account = server.account(credentials.login)!!
            // Cost is 1.90 per started minute: (seconds + 59) / 60 rounds up, so 5 s bills 1 min
            // (1.90) and 63 s bills 2 min (3.80).
            account.calls += CallRecord(server.state.nextId(), "outgoing", account.phone, "+442071838750", System.currentTimeMillis(),
                seconds, BigDecimal("1.90") * BigDecimal((seconds + 59) / 60), BigDecimal("1.90"), "United Kingdom", recording, "unavailable")
        }
        // Fetching through the app's own client gives the call exactly as the app parses it;
        // storing it makes it findable by entryID.
        val call = KekuApplication.keku.apiClient.execute(GetRecentCallsList(null)).await().single()
        ContSyncDbHandler.get(KekuApplication.context).insertRecentCall(call)
        return call
    }

    @Test
    fun showsTheStoredCall_aStartedMinuteIsBilled() = KekuServer().start().use { server ->
        val activity = open(storedCall(server, 5, "unavailable").entryID)

        assertEquals("+442071838750", activity.findViewById<TextView>(R.id.recentNumber).text.toString())
        val price = activity.findViewById<TextView>(R.id.call_rate_and_price_info).text.toString()
        // One started minute at ¢1.90 is 1.90 cents, that is $0.019.
        assertEquals("Outgoing call. ¢1.90/min x 1 min = $0.019", price)
    }

    @Test
    fun aRecordingShowsItsWholeLength_thenWithoutFullAccessThePreviewEndsAndTheSubscriptionIsOffered() = KekuServer().start().use { server ->
        val activity = open(storedCall(server, 63, "ready").entryID)
        // 63 s is two started minutes: 2 × 1.90 = 3.80 cents = $0.038.
        assertTrue(activity.findViewById<TextView>(R.id.call_rate_and_price_info).text.endsWith("x 2 min = $0.038"))
        activity.findViewById<View>(R.id.play_pause_button).performClick()
        val length = activity.findViewById<TextView>(R.id.total_duration)
        // The length shows the whole recording (63 s = 01:03), even though playback is later cut
        // off.
        waitUntil { length.text.toString() == "01:03" && activity.callRecordingPlayerView.player.isPlaying }
        // Eleven seconds of looper time are enough for the preview to end without full access.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.call_recording_subscription_description),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun closesForACallThatIsNoLongerStored() {
        // No recent call with this id is stored, so the screen closes during setup.
        assertTrue(open(CallId(999999)).isFinishing)
    }
}
