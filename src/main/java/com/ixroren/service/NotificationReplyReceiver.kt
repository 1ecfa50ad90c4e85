/*
 * Handles the reply button on message notifications. createReplyAction builds an action whose
 * PendingIntent broadcasts back to this receiver, carrying the notification id, number and contact
 * name as extras plus a text field keyed by message. onReceive checks the action, decodes those
 * extras and reads the typed text. With no text it opens the SMS screen for the number and
 * dismisses the notification. With text it checks the rates, sends the message or fails, shows a
 * failure notification on error and then dismisses the original notification.
 */
package com.ixroren.service

import android.annotation.TargetApi
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.RemoteInput

import com.ixroren.KekuApplication
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.infra.logger
import com.ixroren.service.exception.MessagingUnavailableException
import com.ixroren.ui.Navigation
import com.ixroren.ui.messages.MessagingUnavailableReason
import com.ixroren.utils.Futures.log
import com.ixroren.utils.IntentDataContract
import com.ixroren.utils.concurrent.DirectExecutor
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.putExtras
import com.ixroren.utils.readExtras

import org.Keku.R

class NotificationReplyReceiver : BroadcastReceiver() {

    private val log by logger(this::class)

    @TargetApi(Build.VERSION_CODES.N)
    override fun onReceive(context: Context, intent: Intent) {
        this.log.debug("Got intent with action: {}", intent.action)

        // The action string depends on the package, so for a package named com.example it is
        // com.example.MESSAGE_REPLY; any other broadcast is logged and ignored.
        if (intent.action == messageReplyAction(context)) {
            // decodeData throws if the extras, the number or the contact name are missing, so only
            // intents built by createReplyAction are expected here.
            val replyData = intent.readExtras(MessageReplyData.intentContract)
            val replyMessage = intent.getMessageInputResult()

            this.log.debug("Received reply action with message {} to send to {}", replyData, replyData.phoneNumber)

            when (replyMessage) {
                // No typed text means there is no RemoteInput result bundle or it has no message
                // entry, so the user is sent to the full conversation instead.
                null -> {
                    val messageIntent = Navigation(context).intents.openSmsActivityForNumber(replyData.phoneNumber)
                    context.startActivity(messageIntent)

                    with (KekuApplication.keku.notificationsCenter) {
                        dismissNotification(replyData.notificationId)
                    }
                }
                else -> {
                    sendMessage(replyData, replyMessage)
                }
            }
        }
    }

    /**
     * Sends the reply only after the rates for the number are fetched, because
     * MessagingUnavailableReason.detect decides from those rates whether sending is allowed.
     */
    private fun sendMessage(replyData: MessageReplyData, replyMessage: String) {
        val keku = KekuApplication.keku
        val future = keku.ratesManager
                .getRates(replyData.phoneNumber)
                .mapAsync { rates ->
                    val unavailableReason = MessagingUnavailableReason.detect(rates)

                    // A non-null reason turns into an already failed future, so an unavailable
                    // destination reaches onFailure in the same way as a send error does.
                    when (unavailableReason) {
                        null -> {
                            keku.dialogsManager.sendMessage(
                                    replyData.phoneNumber,
                                    replyMessage,
                                    rates
                            )
                        }
                        else -> {
                            ListenableFuture.failed<Unit>(
                                    MessagingUnavailableException(unavailableReason)
                            )
                        }
                    }
                }

        // Failures are reported against the original notification id, number and contact, so the
        // failure notification refers to the conversation being replied to.
        future.addCallback(object: ListenableFuture.Callback<Any?> {
            override fun onSuccess(result: Any?) {
                // A missing result is reported as a failed send
                if (result !is Unit) {
                    with (keku.notificationsCenter) {
                        showMessageFailedNotification(
                                originNotificationId = replyData.notificationId,
                                toNumber = replyData.phoneNumber,
                                contact = replyData.contactName,
                                cause = NullPointerException("Non-null result expected, but result was null")
                        )
                    }
                }
            }

            // Receives both send errors and the MessagingUnavailableException built above, and
            // passes each one on as the cause.
            override fun onFailure(error: Throwable) {
                with (keku.notificationsCenter) {
                    showMessageFailedNotification(
                            originNotificationId = replyData.notificationId,
                            toNumber = replyData.phoneNumber,
                            contact = replyData.contactName,
                            cause = error
                    )
                }
            }
        }, DirectExecutor)

        // This dismissal is registered separately from the callback, so it is not tied to either
        // the success branch or the failure branch.
        future.addListener(Runnable {
            with (keku.notificationsCenter) {
                dismissNotification(replyData.notificationId)
            }
        }, DirectExecutor)
    }

    /**
     * Round-trips through intent extras: fillData writes the number as its E.164 string and
     * decodeData parses it back.
     */
    private data class MessageReplyData(
            val notificationId: Int,
            val phoneNumber: PhoneNumber,
            val contactName: String
    ) {
        /**
         * These keys are shared by fillData and decodeData, so renaming one changes both the
         * writing side and the reading side.
         */
        object Fields {
            const val notificationId = "notification_id"
            const val phoneNumber = "phone_number"
            const val contactName = "contact_name"
        }

        companion object {
            val intentContract: IntentDataContract<MessageReplyData> = object: IntentDataContract<MessageReplyData> {
                override fun decodeData(intent: Intent): MessageReplyData {
                    val extras = intent.extras!!

                    val phoneNumber = PhoneNumber.parse(extras.getString(Fields.phoneNumber)!!).get()

                    return MessageReplyData(
                            notificationId = extras.getInt(Fields.notificationId),
                            phoneNumber = phoneNumber,
                            contactName = extras.getString(Fields.contactName)!!
                    )
                }

                override fun fillData(intent: Intent, data: MessageReplyData): Intent {
                    return intent.putExtra(Fields.phoneNumber, data.phoneNumber.e164String)
                            .putExtra(Fields.contactName, data.contactName)
                            .putExtra(Fields.notificationId, data.notificationId)
                }
            }
        }
    }

    companion object {
        /**
         * Public entry point for notification code; the nullable return type is wider than the
         * private overload, which always returns an action.
         */
        fun createReplyAction(context: Context,
                              notificationId: Int,
                              phoneNumber: PhoneNumber,
                              contactName: String): NotificationCompat.Action? {
            val replyData = MessageReplyData(notificationId, phoneNumber, contactName)
            return createReplyAction(context, replyData)
        }

        private fun messageReplyAction(context: Context): String {
            return "${context.packageName}.MESSAGE_REPLY"
        }

        private fun createReplyAction(context: Context, replyData: MessageReplyData): NotificationCompat.Action {
            log.debug("Creating reply action...")
            // The explicit package and component address only this receiver, and
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the app even while it is in
            // the stopped state.
            val intent = Intent()
                    .setPackage(context.packageName)
                    .setComponent(ComponentName(context, NotificationReplyReceiver::class.java))
                    .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                    .setAction(messageReplyAction(context))
                    .putExtras(replyData, MessageReplyData.intentContract)

            val messageInput = createMessageInput(context)

            // The notification id is used as the request code, so replies to different
            // notifications get separate PendingIntents instead of one replacing another's extras.
            // FLAG_ONE_SHOT lets each one fire only once.
            val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    replyData.notificationId,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT
            )

            // The RemoteInput added here makes the system collect text inline and attach it to the
            // broadcast, where getMessageInputResult reads it.
            return NotificationCompat.Action.Builder(
                    R.drawable.ic_send,
                    context.getString(R.string.message_notification_reply_action),
                    pendingIntent)

                    .setAllowGeneratedReplies(true)

                    .addRemoteInput(messageInput)

                    .build()
        }

        /**
         * The RemoteInput result key must match between createMessageInput and
         * getMessageInputResult, or typed replies would read as null.
         */
        const val message = "message"

        private fun createMessageInput(context: Context): RemoteInput
                = RemoteInput.Builder(NotificationReplyReceiver.message)
                    .setLabel(context.getString(R.string.message_notification_reply_text))
                    .build()

        /**
         * Returns null either when the intent has no RemoteInput results or when the bundle has no
         * message entry.
         */
        private fun Intent.getMessageInputResult(): String? {
            val results = RemoteInput.getResultsFromIntent(this)
            if (results != null) {
                return results.getString(message)
            } else {
                return null
            }
        }
    }
}
