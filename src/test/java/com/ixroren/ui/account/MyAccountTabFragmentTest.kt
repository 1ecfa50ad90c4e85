package com.ixroren.ui.account

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.ixroren.KekuApplication
import com.ixroren.api.ServerTestBase
import com.ixroren.api.signedIn
import com.ixroren.api.waitUntil
import com.ixroren.ui.main.MainActivity
import com.ixroren.ui.main.MainTab
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The My account tab of the main screen shows what the server stand-in holds for the signed-in account. */
@RunWith(RobolectricTestRunner::class)
class MyAccountTabFragmentTest : ServerTestBase() {

    @Test
    fun showsTheAccountsBalanceBonusAndPlans() {
        val credentials = signedIn(server, "+12015550161")
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            MainActivity.openWithTab(KekuApplication.context, MainTab.MyAccount)).setup()

        val tab = controller.get().supportFragmentManager.findFragmentByTag(MainTab.MyAccount.tag)!!.view!!
        val credit = tab.findViewById<TextView>(R.id.current_credits_balance)
        val bonuses = tab.findViewById<TextView>(R.id.current_bonuses_balance)
        // a new account has neither credit nor a bonus
        waitUntil { credit.text.toString() == "$0.00" }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("$0.00", bonuses.text.toString())

        server.addCredit(credentials.login, "12.34")
        server.addBonus(credentials.login, "0.50")
        // Adds one plan, checked below as one row of the plans list.
        server.addPlan(credentials.login, 1092)
        // Pausing and resuming makes the tab fetch the account again.
        controller.pause().resume()
        // Amounts show a dollar sign and two decimals, e.g. 12.34 as "$12.34".
        waitUntil { credit.text.toString() == "$12.34" }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("$0.50", bonuses.text.toString())
        assertEquals(1, tab.findViewById<RecyclerView>(R.id.plans_list).adapter!!.itemCount)
    }
}
