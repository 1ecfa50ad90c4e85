/*
 * Carries out call actions on the calls manager's current call, reached from CallActionReceiver
 * with the broadcast's action string. The string is mapped to a CallAction and applied to the
 * current call, so unknown names and actions arriving with no current call are silently ignored.
 * Answering opens the call screen, accepting only with microphone permission; answer, dismiss and
 * hang-up also clear the incoming-call notification.
 */
package com.ixroren.service.calls

import android.content.Context
import android.content.Intent

import com.ixroren.KekuApplication
import com.ixroren.core.calls.Call
import com.ixroren.core.calls.CallsManager
import com.ixroren.core.calls.IncomingCall
import com.ixroren.infra.createLogger
import com.ixroren.ui.call.CallActivity
import com.ixroren.ui.call.prompt.ContactDetails
import com.ixroren.utils.permissons.Permission
import com.ixroren.utils.permissons.getPermissionsManager
import com.ixroren.utils.withFlag

class CallActionHandler(private val context: Context) {
    private val callsManager: CallsManager get() = KekuApplication.keku.callsManager
    private val currentCall: Call? get() = callsManager.currentCall.value.nullable

    /**
     * find returns null for a name no constant matches, and the action is then dropped.
     */
    fun handle(action: String) {
        log.debug("Got action {}", action)
        CallAction.find(action)?.apply {
            handle(this)
        }
    }

    /**
     * The current call is read anew on each access, so an action after the call ended does
     * nothing.
     */
    fun handle(action: CallAction) {
        currentCall?.apply {
            log.debug("Executing action {} for call {}", action, this)
            handle(action, this)
        }
    }

    private fun handle(action: CallAction, call: Call) {
        when (action) {
            CallAction.SHOW_FULLSCREEN -> {
                context.startActivity(openCallActivityIntent(call))
            }
            CallAction.ANSWER -> {
                // ANSWER on a call that is not an IncomingCall is ignored.
                if (call is IncomingCall) {
                    answerCall(call)
                }
            }
            CallAction.DISMISS -> {
                call.hangup()
                dismissIncomingCallNotification()
            }
            CallAction.HANGUP -> {
                call.hangup()
                dismissIncomingCallNotification()
            }
            CallAction.MUTE -> {
                call.audio.isMicrophoneMuted = true
            }
            CallAction.UNMUTE -> {
                call.audio.isMicrophoneMuted = false
            }
        }
    }

    /**
     * Without microphone permission the call is not accepted here, yet the call screen still opens
     * with launchedFromAnswerNotification set to true.
     */
    private fun answerCall(call: IncomingCall) {
        log.debug("Answering a call from {}", call.remoteUser)
        if (context.getPermissionsManager().isPermissionGranted(Permission.Microphone)) {
            call.accept()
        }
        context.startActivity(openCallActivityIntent(call, launchedFromAnswerNotification = true))
        dismissIncomingCallNotification()
    }

    private fun dismissIncomingCallNotification() {
        IncomingCallNotificationHandler(context).dismissIncomingCallNotification()
    }

    /**
     * The contact carries only the remote user as its number. NEW_TASK is needed to start an
     * activity from a non-activity context; SINGLE_TOP reuses the call activity if it is already
     * on top.
     */
    private fun openCallActivityIntent(call: Call, launchedFromAnswerNotification: Boolean = false): Intent {
        val contact = ContactDetails(contactId = null, contactName = null, contactNumberType = null, contactNumber = call.remoteUser)
        return CallActivity.startIntent(context, contact, call.remoteUser, accepted = false, launchedFromAnswerNotification = launchedFromAnswerNotification).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK.withFlag(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        )
    }

    companion object {
        private val log by lazy { createLogger(CallActionHandler::class.java) }
    }
}
