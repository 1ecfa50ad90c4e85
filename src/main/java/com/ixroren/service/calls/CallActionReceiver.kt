/*
 * Turns notification taps into call actions: pendingActionIntent wraps a broadcast whose action is
 * the CallAction name, and onReceive hands that name to a new CallActionHandler.
 */
package com.ixroren.service.calls

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.ixroren.KekuApplication
import com.ixroren.core.calls.CallsManager

class CallActionReceiver : BroadcastReceiver() {
    val callsManager: CallsManager get() = KekuApplication.keku.callsManager

    override fun onReceive(context: Context, intent: Intent?) {
        intent?.action?.apply {
            CallActionHandler(context).handle(this)
        }
    }

    companion object {
        fun actionIntent(context: Context, action: CallAction): Intent = Intent(context, CallActionReceiver::class.java).setAction(action.name)

        /**
         * Every action uses request code 0, yet the pending intents stay distinct because their
         * actions differ; FLAG_UPDATE_CURRENT updates an existing match.
         */
        fun pendingActionIntent(context: Context, action: CallAction): PendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                actionIntent(context, action),
                PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
