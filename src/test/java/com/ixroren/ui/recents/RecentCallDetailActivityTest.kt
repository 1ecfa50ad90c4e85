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
import com.ixroren.api.type.CallType
import com.ixroren.api.type.KekuDateTime
import com.ixroren.api.type.RecordingState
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
        RecentCallDetailActivity.Contract.writeInput(RecentCallDetailActivity.Input(callId, startPlay = false), intent)
        return Robolectric.buildActivity(RecentCallDetailActivity::class.java, intent).setup().get()
    }

    @Test
    fun showsTheStoredCall() {
        val call = RecentCall(CallId(7001), KekuDateTime(System.currentTimeMillis()), "+12015550101", "+442071838750",
            CallType.outgoing, billingDuration = 125, cost = "24", rate = "0.12", destination = "United Kingdom",
            accessNumber = null, alias = null, recordingState = RecordingState.Unavailable, voicemailState = RecordingState.Unavailable)
        ContSyncDbHandler.get(KekuApplication.context).insertRecentCall(call)

        val activity = open(call.entryID)

        assertEquals("+442071838750", activity.findViewById<TextView>(R.id.recentNumber).text.toString())
        val price = activity.findViewById<TextView>(R.id.call_rate_and_price_info).text.toString()
        assertEquals("Outgoing call. ¢0.12/min x 2 min = $0.240", price)
    }

    @Test
    fun aRecordingShowsItsLengthAndEnds_thenWithoutFullAccessTheSubscriptionIsOffered() = KekuServer().start().use { server ->
        useServer(server)
        val credentials = signedIn(server, "+12015550102")
        synchronized(server.state) {
            val account = server.account(credentials.login)!!
            account.calls += CallRecord(server.state.nextId(), "outgoing", account.phone, "+442071838750", System.currentTimeMillis(), 4,
                BigDecimal("6.00"), BigDecimal("1.50"), "United Kingdom", "ready", "unavailable")
        }
        val call = KekuApplication.keku.apiClient.execute(GetRecentCallsList(null)).await().single()
        ContSyncDbHandler.get(KekuApplication.context).insertRecentCall(call)

        val activity = open(call.entryID)
        activity.findViewById<View>(R.id.play_pause_button).performClick()
        val length = activity.findViewById<TextView>(R.id.total_duration)
        waitUntil { length.text.toString() == "00:04" && activity.callRecordingPlayerView.player.isPlaying }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.call_recording_subscription_description),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun closesForACallThatIsNoLongerStored() {
        assertTrue(open(CallId(999999)).isFinishing)
    }
}
