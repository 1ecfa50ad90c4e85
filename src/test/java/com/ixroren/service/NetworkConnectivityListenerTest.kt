package com.ixroren.service

import android.content.Intent
import android.net.ConnectivityManager
import com.google.firebase.iid.FirebaseInstanceId
import com.ixroren.KekuApplication
import com.ixroren.api.ServerTestBase
import com.ixroren.api.signedIn
import com.ixroren.api.waitUntil
import com.ixroren.api.type.Dollars
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The connectivity broadcast the app registers for: on a connected network it refreshes the balance and the push token. */
@RunWith(RobolectricTestRunner::class)
class NetworkConnectivityListenerTest : ServerTestBase() {

    /**
     * Clears the token so later tests in the same process do not see it.
     */
    @After
    fun forgetToken() = FirebaseInstanceId.getInstance().setToken(null)

    @Test
    fun networkConnected_updatesTheBalanceAndSavesThePushTokenOnTheServer() {
        val credentials = signedIn(server, "+12015550195")
        server.addCredit(credentials.login, "3.00")
        FirebaseInstanceId.getInstance().setToken("fcm-token-195")

        // The receiver runs on the main looper, which waitUntil idles while it waits.
        KekuApplication.context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))

        // (the app's Keku outlives a test, so the balance may already hold an earlier value)
        val balance = KekuApplication.keku.balanceManager.currentBalance
        waitUntil { balance.value.nullable?.credit == Dollars.fromString("3.00") }
        // Server threads change the account, so it is read under the same lock on server.state.
        waitUntil { synchronized(server.state) { "fcm-token-195" in server.account(credentials.login)!!.deviceTokens } }
    }
}
