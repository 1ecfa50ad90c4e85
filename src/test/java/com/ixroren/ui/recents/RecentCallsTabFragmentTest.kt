package com.ixroren.ui.recents

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.ixroren.KekuApplication
import com.ixroren.api.ServerTestBase
import com.ixroren.api.signedIn
import com.ixroren.api.waitUntil
import com.ixroren.stubserver.CallRecord
import com.ixroren.ui.main.MainActivity
import com.ixroren.ui.main.MainTab
import java.math.BigDecimal
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Recents tab of the main screen lists the calls the server stand-in holds for the account, newest first. */
@RunWith(RobolectricTestRunner::class)
class RecentCallsTabFragmentTest : ServerTestBase() {

    @Test
    fun listsTheAccountsCallsFromTheServer() {
        val credentials = signedIn(server, "+12015550171")
        val now = System.currentTimeMillis()
        synchronized(server.state) {
            val account = server.account(credentials.login)!!
            // An hour old, so under newest-first ordering it comes second.
            account.calls += CallRecord(server.state.nextId(), "outgoing", account.phone, "+442071838750", now - 3_600_000, 125,
                BigDecimal("3.75"), BigDecimal("1.50"), "United Kingdom", "unavailable", "unavailable")
            // A missed call a minute old; its number is the caller's, and it must be listed first.
            account.calls += CallRecord(server.state.nextId(), "missed", "+4915112345678", account.phone, now - 60_000, 0,
                BigDecimal.ZERO, null, "Germany", "unavailable", "unavailable")
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java,
            MainActivity.openWithTab(KekuApplication.context, MainTab.Recents)).setup().get()

        val list = activity.supportFragmentManager.findFragmentByTag(MainTab.Recents.tag)!!.view!!
            .findViewById<RecyclerView>(R.id.recycle_view_list)
        // Calls load from the server in the background.
        waitUntil { list.adapter!!.itemCount >= 2 }
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        // Rows without a name view are skipped, so only call rows are compared.
        val shown = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.name_text_view)?.text?.toString() }
        assertEquals(listOf("+4915112345678", "+442071838750"), shown)
    }
}
