package com.ixroren.ui.settings

import android.support.v7.widget.RecyclerView
import com.ixroren.api.ServerTestBase
import com.ixroren.api.signedIn
import com.ixroren.api.waitUntil
import com.ixroren.ui.appIntents
import org.Keku.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The account statement lists the credit the server added. */
@RunWith(RobolectricTestRunner::class)
class TransactionActivityTest : ServerTestBase() {

    @Test
    fun listsTheAccountsTransactions() {
        val credentials = signedIn(server, "+12015550171")
        server.addCredit(credentials.login, "10.00")

        val activity = Robolectric.buildActivity(TransactionActivity::class.java, appIntents.openTransactionsListActivity()).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.transactions_list_view)
        waitUntil { list.adapter!!.itemCount == 1 }
    }
}
