/*
 * Keeps a foreground notification up for the current call, driven by START and WAIT intents sent
 * through the companion's start and wait helpers. START looks up the calls manager's current call,
 * shows the call-state notification and subscribes to the call, so each change redraws the
 * notification and completion stops the service; with no current call it stops at once. WAIT shows
 * a generic notification and schedules a one-minute timeout that stops the service unless a later
 * START cancels it first. The latest start id and the pending timeout are the shared state, and
 * stop requests use that start id.
 */
package com.ixroren.service.calls

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat

import com.ixroren.KekuApplication
import com.ixroren.core.Threads
import com.ixroren.core.calls.Call
import com.ixroren.core.calls.CallsManager
import com.ixroren.core.calls.IncomingCall
import com.ixroren.infra.createLogger
import com.ixroren.service.notification.NotificationChannel
import com.ixroren.service.notification.newNotificationBuilder
import com.ixroren.ui.utils.getColorizedText
import com.ixroren.utils.SystemService
import com.ixroren.utils.getSystemService

import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import org.Keku.R

/**
 * Foreground service that displays a permanent notification telling the user we are on a call.
 * The notification is dismissed once the current call gets finished.
 */
class ActiveCallService : Service() {
    /**
     * Start id of the most recent onStartCommand. stopSelf(lastStartId) only stops the service if
     * no newer start request has arrived since; onDestroy resets it to -1.
     */
    private var lastStartId = -1

    /**
     * The setter cancels the task stored before, so assigning null aborts a running timeout and
     * assigning a new task replaces the old one instead of leaving both scheduled.
     */
    private var lastWaitTask: ScheduledFuture<*>? = null
        set(value) {
            field?.cancel(true)
            field = value
        }

    val callsManager: CallsManager get() = KekuApplication.keku.callsManager
    private val notificationManager: NotificationManagerCompat get() = getSystemService(SystemService.NotificationManagerCompat)
    private val context get() = this

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The start id is stored before dispatch so that any stop triggered by this command targets
     * it. START_NOT_STICKY means the system does not recreate the service after its process is
     * killed unless a new intent arrives.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        log.debug("onStartCommand(intent.action = {}, startId = {})", intent?.action, startId)
        if (intent?.action != null) {
            handleAction(intent.action)
        } else {
            // incorrect intent, shutting down
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    /**
     * Dispatches on the action string set by invokeAction; both START and WAIT post a notification
     * through startForeground before anything else.
     */
    private fun handleAction(action: String) {
        when (action) {
            ACTION_START -> {
                // If no call is current, the generic notification is shown briefly and the service
                // stops itself.
                callsManager.currentCall.value.nullable?.apply {
                    startForegroundCallService(this)
                    log.debug("Foreground service started!")
                } ?: run {
                    displayCallStateNotification(null)
                    stopForegroundService()
                }
                // Cancels any timeout left by an earlier WAIT, so a call that arrived within the
                // minute is not shut down by it.
                lastWaitTask = null
            }
            ACTION_WAIT -> {
                waitForCall()
                log.debug("Foreground service waiting for call to establish.")
            }
            else -> {
                log.error("Unknown action: {}", action)
                // lastStartId was just set to this command's id, so this stops the service unless
                // a newer request has arrived.
                stopSelf(lastStartId)
            }
        }
    }

    /**
     * Posts the generic notification at once, putting the service in the foreground, then
     * schedules the stop on the shared scheduler.
     */
    private fun waitForCall() {
        displayCallStateNotification(null)
        // Assigning through the setter cancels a previous timeout, so repeated WAITs restart the
        // one-minute window rather than stacking.
        lastWaitTask = Threads.scheduler.schedule(Runnable {
            log.info("Call wait timeout... giving up")
            stopForegroundService()
        }, 1, TimeUnit.MINUTES)
    }

    /**
     * The generic notification goes up first, so the service is in the foreground before any call
     * state is observed.
     */
    private fun startForegroundCallService(call: Call) {
        displayCallStateNotification(null)
        log.debug("Starting call observer")

        // This one handler instance is captured by the onComplete lambda, which uses it to dismiss
        // the incoming-call notification it may show here.
        val incomingNotificationHandler = IncomingCallNotificationHandler(context.applicationContext)
        if (call is IncomingCall) {
            incomingNotificationHandler.displayIncomingCallNotification(call)
        }

        // Each emission rebuilds the notification from the emitted call, so title, chronometer and
        // actions follow its state; completion removes the incoming-call notification and stops
        // the service.
        call.observeChanges().subscribeBy(
                onNext = {
                    log.debug("Displaying call state for call {}", it)
                    displayCallStateNotification(it)
                },
                onComplete = {
                    log.debug("Call completed, shutting down, startId = {}", lastStartId)
                    incomingNotificationHandler.dismissIncomingCallNotification()
                    stopForegroundService()
                }
        )
    }

    /**
     * Cancels the pending timeout, removes the foreground notification (true), then stops only if
     * lastStartId is still the newest request. Reached from START, from the timeout task and from
     * call completion.
     */
    private fun stopForegroundService() {
        lastWaitTask = null
        stopForeground(true)
        stopSelf(lastStartId)
        log.debug("Foreground service stopped!")
    }

    override fun onCreate() {
        super.onCreate()
        log.debug("onCreate")
    }

    override fun onDestroy() {
        log.debug("onDestroy")
        lastStartId = -1
        super.onDestroy()
    }

    @Synchronized
    private fun displayCallStateNotification(call: Call?) {
        val contentTitle = when {
            call == null -> context.getString(R.string.incall_notif_active)
            else -> context.getString(R.string.on_call_with, call.remoteUser)
        }

        val fullScreenIntent = CallActionReceiver.pendingActionIntent(context, CallAction.SHOW_FULLSCREEN)
        val builder = NotificationChannel.CallInProgress.newNotificationBuilder(context)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(fullScreenIntent)
                .setSmallIcon(R.drawable.ic_keku_logo_white)
                .apply { setWhen(call?.startedAt?.millis ?: System.currentTimeMillis()) }
                .setAutoCancel(true)
                .setSound(null)
                .setVibrate(null)
                .setColor(ContextCompat.getColor(context, R.color.marron_flush))
                .setColorized(true)
                .setContentTitle(contentTitle)
                .setUsesChronometer(call != null)

        val notification = builder
                .addMutingActionIfNeeded(context, call)
                .addHangupActionIfNeeded(context, call)
                .build()

        // Both calls use the same id, so every update replaces the single call-state notification
        // instead of adding another.
        startForeground(CALL_STATE_NOTIFICATION_ID, notification)
        notificationManager.notify(CALL_STATE_NOTIFICATION_ID, notification)
    }

    /**
     * Adds exactly one of mute or unmute, only while the call is InProgress: a muted in-progress
     * call gets Unmute, an unmuted one gets Mute, any other state gets neither.
     */
    private fun NotificationCompat.Builder.addMutingActionIfNeeded(context: Context, call: Call?): NotificationCompat.Builder =
            if (call != null && call.state.value == Call.State.InProgress) {
                if (call.audio.isMicrophoneMuted) addUnmuteAction(context) else addMuteAction(context)
            } else this

    /**
     * Hang-up is also limited to in-progress calls, so the notification carries at most two
     * actions.
     */
    private fun NotificationCompat.Builder.addHangupActionIfNeeded(context: Context, call: Call?): NotificationCompat.Builder =
            if (call != null && call.state.value == Call.State.InProgress) addHangupAction(context) else this

    /**
     * Each action fires a CallActionReceiver broadcast; setShowsUserInterface(false) marks it as
     * acting without opening a screen.
     */
    private fun NotificationCompat.Builder.addMuteAction(context: Context): NotificationCompat.Builder = addAction(
            NotificationCompat.Action.Builder(
                    R.drawable.bttn_mute,
                    context.getText(R.string.mute),
                    CallActionReceiver.pendingActionIntent(context, CallAction.MUTE)
            ).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MUTE).setShowsUserInterface(false).build()
    )

    private fun NotificationCompat.Builder.addUnmuteAction(context: Context): NotificationCompat.Builder = addAction(
            NotificationCompat.Action.Builder(
                    R.drawable.ic_unmute_black_24dp,
                    context.getText(R.string.unmute),
                    CallActionReceiver.pendingActionIntent(context, CallAction.UNMUTE)
            ).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_UNMUTE).setShowsUserInterface(false).build()
    )

    /**
     * The label is tinted red through getColorizedText, and no semantic action is declared.
     */
    private fun NotificationCompat.Builder.addHangupAction(context: Context): NotificationCompat.Builder = addAction(
            NotificationCompat.Action.Builder(
                    R.drawable.ic_call_end_black_24dp,
                    context.getColorizedText(R.string.hangup, R.color.red),
                    CallActionReceiver.pendingActionIntent(context, CallAction.HANGUP)
            ).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_NONE).setShowsUserInterface(false).build()
    )

    companion object {
        private val log by lazy { createLogger(ActiveCallService::class.java) }

        private const val ACTION_START = "START"
        private const val ACTION_WAIT = "WAIT"

        // Shared by startForeground, notify and the removal done by stopForeground.
        private const val CALL_STATE_NOTIFICATION_ID = 2

        fun start(context: Context) {
            invokeAction(context, ACTION_START)
        }

        fun wait(context: Context) {
            invokeAction(context, ACTION_WAIT)
        }

        // startForegroundService obliges the started service to call startForeground promptly.
        private fun invokeAction(context: Context, action: String) {
            log.debug("Invoking  foreground service... action: {}", action)
            ContextCompat.startForegroundService(context, Intent(context, ActiveCallService::class.java).setAction(action))
        }
    }
}
