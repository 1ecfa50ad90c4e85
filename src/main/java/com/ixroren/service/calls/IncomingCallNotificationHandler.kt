/*
 * Shows an ongoing, top-priority notification for an incoming call with decline and answer
 * actions, and removes it once the call leaves the waiting-for-answer state.
 * displayIncomingCallNotification builds the notification from the incoming-call channel builder,
 * posts it under one fixed id, and then watches the call's state. dismissIncomingCallNotification
 * cancels that same id directly. Because every path uses this one id, posting again replaces the
 * earlier notification rather than adding a second one.
 */
package com.ixroren.service.calls

import android.app.Notification
import android.content.Context
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat

import com.ixroren.core.calls.Call
import com.ixroren.core.calls.IncomingCall
import com.ixroren.infra.logger
import com.ixroren.service.notification.NotificationChannel
import com.ixroren.service.notification.newNotificationBuilder
import com.ixroren.ui.call.IncomingCallRingtone
import com.ixroren.ui.call.setRingtone
import com.ixroren.ui.utils.getColorizedText
import com.ixroren.utils.getSystemService
import com.ixroren.utils.SystemService

import io.reactivex.rxkotlin.subscribeBy

import org.Keku.R

class IncomingCallNotificationHandler(private val context: Context) {
    companion object {
        /**
         * One id is used for every incoming call notification, and both cancel paths only work if
         * they use the same id that was posted.
         */
        private const val INCOMING_CALL_NOTIFICATION_ID = 30000
        private val log by logger()
    }

    /**
     * The manager is looked up through the context on every access instead of being stored.
     */
    private val notificationManager: NotificationManagerCompat
        get() = context.getSystemService(SystemService.NotificationManagerCompat)

    fun displayIncomingCallNotification(call: IncomingCall) {
        log.debug("Displaying incoming call notification")

        // One pending intent serves both a tap and the full-screen launch, and both ask
        // CallActionReceiver to show the full-screen call screen.
        val intent = CallActionReceiver.pendingActionIntent(context, CallAction.SHOW_FULLSCREEN)
        val builder = NotificationChannel.IncomingCallNotification.newNotificationBuilder(context)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(intent)
                .setFullScreenIntent(intent, true)
                .setColorized(true)
                .setColor(ContextCompat.getColor(context, R.color.material_pink))
                .setLocalOnly(true)
                .setSmallIcon(R.drawable.ic_call_white_24dp)
                .setContentTitle(call.remoteUser)
                .setContentText(context.getString(R.string.incoming_call))
        // Exactly one of the next two branches runs: from Android O on, only default vibration is
        // requested here, and on older versions the ringtone is attached to the builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE)
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setRingtone(IncomingCallRingtone(context.applicationContext))
        }
        val notification = builder
                .setAutoCancel(true)
                .addDismissAction(context)
                .addAnswerAction(context)
                .build()
        // FLAG_INSISTENT is added to the flags the builder set, so FLAG_ONGOING_EVENT from
        // setOngoing and FLAG_AUTO_CANCEL from setAutoCancel are kept.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT
        // Posting under the fixed id replaces any incoming call notification already shown.
        notificationManager.notify(INCOMING_CALL_NOTIFICATION_ID, notification)

        // The filter passes the first state other than WaitingForAnswer, and take(1) then
        // completes the stream, so onComplete cancels the notification. If the state stream
        // completes without ever leaving WaitingForAnswer, onComplete still runs and still
        // cancels.
        call.state.observableValue
                .filter { it != Call.State.WaitingForAnswer }
                .take(1)
                .subscribeBy(onComplete = {
                    log.debug("Call state is not waiting for answer now - hiding the notification for incoming call")
                    notificationManager.cancel(INCOMING_CALL_NOTIFICATION_ID)
                })
    }


    /**
     * The state subscription started in displayIncomingCallNotification stays active and will
     * cancel the same id again when the state changes.
     */
    fun dismissIncomingCallNotification() {
        notificationManager.cancel(INCOMING_CALL_NOTIFICATION_ID)
    }

    /**
     * Adds a decline action with red text that sends DISMISS without opening any UI, and returns
     * the builder so calls can be chained.
     */
    private fun NotificationCompat.Builder.addDismissAction(context: Context): NotificationCompat.Builder {
        val changeIntent = CallActionReceiver.pendingActionIntent(context, CallAction.DISMISS)
        addAction(
                NotificationCompat.Action.Builder(
                        R.drawable.ic_call_end_white_24dp,
                        context.getColorizedText(R.string.decline, R.color.red),
                        changeIntent
                )
                        .setShowsUserInterface(false)
                        .build()
        )
        return this
    }

    /**
     * Adds an answer action with green text, marked as a call semantic action and flagged as
     * showing UI, and returns the builder for chaining.
     */
    private fun NotificationCompat.Builder.addAnswerAction(context: Context): NotificationCompat.Builder {
        val changeIntent = CallActionReceiver.pendingActionIntent(context, CallAction.ANSWER)
        addAction(
                NotificationCompat.Action.Builder(
                        R.drawable.ic_call_white_24dp,
                        context.getColorizedText(R.string.answer, R.color.green),
                        changeIntent
                )
                        .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_CALL)
                        .setShowsUserInterface(true)
                        .build()
        )
        return this
    }
}
