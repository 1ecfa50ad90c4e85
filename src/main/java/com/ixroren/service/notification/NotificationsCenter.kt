/*
 * Declares the notification actions for incoming and failed messages, missed calls and voicemail,
 * plus dismissal by id. A failed-message notification carries the id of the notification it came
 * from.
 */
package com.ixroren.service.notification

import com.ixroren.api.struct.SMS
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.core.push.MissedCalls
import com.ixroren.core.push.Voicemail

interface NotificationsCenter {

    fun showIncomingMessageNotification(from: SMS.Opponent, text: CharSequence)

    fun clearIncomingMessageNotifications()

    fun showMessageFailedNotification(originNotificationId: Int, toNumber: PhoneNumber, contact: CharSequence, cause: Throwable)

    fun dismissNotification(notificationId: Int)

    fun showMissedCallsNotification(calls: MissedCalls)

    fun showVoicemailNotification(voicemailPush: Voicemail)

}
