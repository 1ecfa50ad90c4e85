package com.ixroren.ui.settings

import android.support.v7.widget.RecyclerView
import com.ixroren.KekuApplication
import com.ixroren.api.await
import com.ixroren.api.signUp
import com.ixroren.api.useServer
import com.ixroren.api.waitUntil
import com.ixroren.stubserver.KekuServer
import com.ixroren.ui.appIntents
import org.Keku.R
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The account statement lists the credit the server added. */
@RunWith(RobolectricTestRunner::class)
class TransactionActivityTest {

    @Ignore("waits on stubs/server: the v1 user command recent_orders (GetRecentTransactions)")
    @Test
    fun listsTheAccountsTransactions() {
        useServer(server)
        val credentials = signUp(server, "+12015550171")
        KekuApplication.keku.getAuthenticationManager().authenticateAndRememberAccount(credentials).await()
        server.addCredit(credentials.login, "10.00")

        val activity = Robolectric.buildActivity(TransactionActivity::class.java, appIntents.openTransactionsListActivity()).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.transactions_list_view)
        waitUntil { list.adapter!!.itemCount == 1 }
    }

    companion object {
        lateinit var server: KekuServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = KekuServer().start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.close()
    }
}
