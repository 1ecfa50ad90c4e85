/*
 * Builds and posts Android notifications for incoming SMS, failed message sends, missed calls and
 * voicemail, and each one opens a screen when tapped. Every show method picks a target Intent and
 * a body text, then passes them to createNotification. That method gives all of them the same
 * high-priority, auto-cancelling style and the same group. The built Notification then goes to
 * displayNotification. Missed calls always reuse one fixed id, so a newer summary replaces the
 * older one. The other three kinds draw fresh ids from one shared counter, and
 * clearIncomingMessageNotifications rewinds that counter.
 */
package com.ixroren.service.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.annotation.DrawableRes
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat

import com.ixroren.api.http.KekuApiException
import com.ixroren.api.struct.SMS
import com.ixroren.api.type.KekuError
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.core.push.MissedCalls
import com.ixroren.core.push.Voicemail
import com.ixroren.service.NotificationReplyReceiver
import com.ixroren.service.exception.MessagingUnavailableException
import com.ixroren.ui.Intents
import com.ixroren.ui.main.MainActivity
import com.ixroren.ui.main.MainTab
import com.ixroren.ui.messages.MessagingUnavailableReason
import com.ixroren.utils.SystemService
import com.ixroren.utils.getHtmlString
import com.ixroren.utils.getSystemService
import com.ixroren.utils.withFlag

import java.util.concurrent.atomic.AtomicInteger

import org.Keku.R

class NotificationsCenterImpl(private val androidContext: Context) : NotificationsCenter {

  /**
   * The manager is resolved on the first post or cancel, not when the object is constructed.
   */
  private val notificationsManager: NotificationManagerCompat by lazy {
    androidContext.getSystemService(SystemService.NotificationManagerCompat)
  }

  /**
   * This id is fixed, so each missed-calls post replaces the previous notification instead of
   * adding another one.
   */
  private val missedCallsNotificationId = 1
  /**
   * This is the first id the counter hands out. It is kept above missedCallsNotificationId so the
   * two kinds of id never collide.
   */
  private val smsNotificationIdStart = 2
  /**
   * Incoming messages, failed sends and voicemail all share this counter. getAndIncrement keeps
   * ids unique even if the show methods run on different threads.
   */
  private val smsNotificationId = AtomicInteger(smsNotificationIdStart)

  private val intents: Intents by lazy {
    Intents(androidContext)
  }

  /**
   * Every notification built here gets this group key, so the system can bundle them together.
   */
  private val kekuNotificationsGroup = "keku_notifications"

  override fun showIncomingMessageNotification(from: SMS.Opponent, text: CharSequence) {
    val intent = intents.openSmsActivityForOpponent(from)
    // The id is taken before building because it is used both for posting and for the reply action
    // below.
    val notificationId = smsNotificationId.getAndIncrement()
    val builder = createNotification(notificationId, from.displayName, R.drawable.ic_message_white_24dp, text, intent)

    // A reply action is offered only when the sender has a phone number. A null number leaves the
    // notification with no action.
    val replyAction = from.phoneNumber?.let { phoneNumber ->
      NotificationReplyReceiver.createReplyAction(
          androidContext,
          notificationId,
          phoneNumber,
          from.displayName
      )
    }

    if (replyAction != null) {
      builder.addAction(replyAction)
    }

    displayNotification(notificationId, builder.build())
  }

  override fun showMessageFailedNotification(originNotificationId: Int, toNumber: PhoneNumber, contact: CharSequence, cause: Throwable) {
    // Two kinds of cause get their own screen and text. Any other throwable falls through to
    // reopening the conversation with toNumber.
    val isNoCallerId = cause is MessagingUnavailableException && cause.reason is MessagingUnavailableReason.VirtualNumberRequired
    val isLowBalance = cause is KekuApiException && cause.error == KekuError.LowBalance

    val intent = when {
      isNoCallerId -> intents.openCallerIdSelectorActivity()
      isLowBalance -> intents.openMainActivity()
      else -> intents.openSmsActivityForNumber(toNumber)
    }

    val contentText = when {
      isNoCallerId -> androidContext.getString(R.string.message_notification_reply_callerid_failed)
      isLowBalance -> androidContext.getString(R.string.sms_low_balance)
      else -> androidContext.getString(R.string.message_notification_reply_failed)
    }
    // This draws a fresh id from the shared counter, so the failure is posted as its own
    // notification.
    val notificationId = smsNotificationId.getAndIncrement()
    val builder = createNotification(notificationId, contact, R.drawable.ic_message_white_24dp, contentText, intent)
    displayNotification(notificationId, builder.build())
  }

  override fun showMissedCallsNotification(calls: MissedCalls) {

    val intent = MainActivity.openWithTab(androidContext, MainTab.Recents)

    // The title is the caller's name, or else their number, only when exactly one call is listed.
    // With zero or several calls, or with neither field set, it falls back to the app name.
    val contact: String = calls.calls.singleOrNull()?.let {
      it.fromName ?: it.fromNumber ?: androidContext.getString(R.string.app_name)
    } ?: androidContext.getString(R.string.app_name)

    // totalCount is passed twice: once to pick the plural form and once as the format argument.
    // For example, 3 selects the plural form for 3 and fills in 3.
    val contentText = androidContext.resources.getQuantityString(
        R.plurals.missed_calls_notifications_message,
        calls.totalCount,
        calls.totalCount
    )
    // The fixed id makes this post replace any missed-calls notification already shown.
    val builder = createNotification(missedCallsNotificationId, contact, R.drawable.ic_call_missed_red_24px, contentText, intent)
    displayNotification(missedCallsNotificationId, builder.build())
  }

  override fun showVoicemailNotification(voicemailPush: Voicemail) {
    val intent = MainActivity.openWithTab(androidContext, MainTab.Recents)
    // The sender is inserted into an HTML-styled string for the body, while the plain value
    // becomes the title.
    val contentText = androidContext.getHtmlString(R.string.voicemail_notification_title_html, voicemailPush.from)
    val notificationId = smsNotificationId.getAndIncrement()
    val builder = createNotification(notificationId, voicemailPush.from, R.drawable.ic_voicemail_outline_pink_24dp, contentText, intent)
    displayNotification(notificationId, builder.build())
  }

  private fun createNotification(
    notificationId: Int,
    contact: CharSequence,
    @DrawableRes icon: Int,
    text: CharSequence,
    baseIntent: Intent
  ): NotificationCompat.Builder {

    // This assignment replaces whatever flags the intent already had. NEW_TASK is needed to start
    // an activity from a PendingIntent outside an activity context.
    baseIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK.withFlag(
        Intent.FLAG_ACTIVITY_SINGLE_TOP
    )

    // The notification id is the request code, so each notification keeps its own PendingIntent
    // and extras; FLAG_UPDATE_CURRENT only refreshes a notification shown again under its id.
    val mainIntent = PendingIntent.getActivity(
        androidContext,
        notificationId,
        baseIntent,
        PendingIntent.FLAG_UPDATE_CURRENT
    )
    // Every kind of notification here is built on the MessagesNotifications channel's builder.
    val builder = NotificationChannel.MessagesNotifications.newNotificationBuilder(androidContext)
    // The text is set three times: as the collapsed line, as the ticker, and in BigTextStyle, so
    // long messages are shown in full when expanded. setAutoCancel removes the notification once
    // it is tapped.
    return builder.setSmallIcon(icon)
        .setColor(ContextCompat.getColor(androidContext, R.color.material_pink))
        .setContentTitle(contact)
        .setContentText(text)
        .setTicker(text)
        .setGroup(kekuNotificationsGroup)
        .setContentIntent(mainIntent)
        .setDefaults(Notification.DEFAULT_ALL)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)

  }

  private fun displayNotification(
    id: Int,
    notification: Notification
  ) {
    // Posting again with an id that is already shown updates that notification in place.
    notificationsManager.notify(id, notification)
  }

  override fun clearIncomingMessageNotifications() {
    // getAndSet returns the next unused id and rewinds the counter in one step. For example, after
    // three posts starting from 2 the counter is 5, and the loop cancels ids 1 through 5. Because
    // the range starts at 1, the missed-calls notification is cancelled as well, along with any
    // failed-send and voicemail ids in the range.
    val maxIncomingMessageNotificationId = smsNotificationId.getAndSet(smsNotificationIdStart)
    for (id in 1..maxIncomingMessageNotificationId) {
      notificationsManager.cancel(id)
    }
  }

  override fun dismissNotification(notificationId: Int) {
    notificationsManager.cancel(notificationId)
  }
}
