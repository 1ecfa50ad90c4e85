package com.ixroren.ui.settings

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.ixroren.api.ServerTestBase
import com.ixroren.api.signedIn
import com.ixroren.api.waitUntil
import com.ixroren.ui.appIntents
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The account statement lists the credit the server added, with its amount and type. */
@RunWith(RobolectricTestRunner::class)
class TransactionActivityTest : ServerTestBase() {

    @Test
    fun listsTheAccountsTransactions() {
        val credentials = signedIn(server, "+12015550171")
        server.addCredit(credentials.login, "10.00")

        val activity = Robolectric.buildActivity(TransactionActivity::class.java, appIntents.openTransactionsListActivity()).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.transactions_list_view)
        // The list fills asynchronously from the server, so the test waits for the single credit
        // added above.
        waitUntil { list.adapter!!.itemCount == 1 }
        // A RecyclerView creates no child views until it is measured and laid out. Without these
        // two calls, getChildAt(0) would give null.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        val item = list.getChildAt(0)
        assertEquals("$10.00", item.findViewById<TextView>(R.id.transaction_amount).text.toString())
        assertEquals(activity.getString(R.string.transaction_credit_card_charge), item.findViewById<TextView>(R.id.transaction_type).text.toString())
    }
}
