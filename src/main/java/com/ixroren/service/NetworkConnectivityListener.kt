/*
 * Reacts to connectivity broadcasts by refreshing the balance and the push token through the
 * application's keku object whenever the active network is connected. onReceive ignores the
 * intent's extras and asks ConnectivityManager for the current active network instead, then logs
 * it and chooses between the gain and loss paths. The loss path does nothing.
 * isNetworkConnectedNow runs the same check on demand, using the application context.
 */
package com.ixroren.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.ixroren.KekuApplication
import com.ixroren.utils.SystemService
import com.ixroren.utils.getSystemService
import org.slf4j.LoggerFactory

class NetworkConnectivityListener : BroadcastReceiver() {

    companion object {
        private val log = LoggerFactory.getLogger(NetworkConnectivityListener::class.java)

        const val expectedAction: String = ConnectivityManager.CONNECTIVITY_ACTION

        /**
         * A null active network counts as not connected.
         */
        private fun isNetworkConnected(context: Context): Boolean = context
                .getSystemService(SystemService.ConnectivityManager)
                .activeNetworkInfo?.isConnected ?: false

        @JvmStatic
        val isNetworkConnectedNow: Boolean
            get() = isNetworkConnected(KekuApplication.context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == expectedAction) {
            val networkInfo = context.getSystemService(SystemService.ConnectivityManager).activeNetworkInfo
            onActiveNetworkConnectionChanged(networkInfo)
        }
    }

    private fun onActiveNetworkConnectionChanged(newActiveNetwork: NetworkInfo?) {
        log.info("Network info [{}]", newActiveNetwork)
        // Each broadcast that finds a connected network repeats both refreshes, even if the
        // previous broadcast also found one.
        if (newActiveNetwork != null && newActiveNetwork.isConnected) {
            onNetworkConnectionGain()
        } else {
            onNetworkConnectionLost()
        }
    }

    private fun onNetworkConnectionGain() {
        KekuApplication.keku.balanceManager.updateBalance()
        KekuApplication.keku.pushNotificationsService.refreshToken()
    }

    private fun onNetworkConnectionLost() {
        // nothing
    }
}
