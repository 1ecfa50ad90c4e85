package com.ixroren.ui.recents

import android.content.Intent
import android.widget.TextView
import com.ixroren.KekuApplication
import com.ixroren.api.struct.RecentCall
import com.ixroren.api.type.CallType
import com.ixroren.api.type.KekuDateTime
import com.ixroren.api.type.RecordingState
import com.ixroren.core.model.type.CallId
import com.ixroren.service.db.ContSyncDbHandler
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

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
    fun closesForACallThatIsNoLongerStored() {
        assertTrue(open(CallId(999999)).isFinishing)
    }
}
