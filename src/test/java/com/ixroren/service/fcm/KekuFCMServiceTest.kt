package com.ixroren.service.fcm

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.ixroren.KekuApplication
import com.ixroren.ui.main.MainActivity
import com.ixroren.ui.messages.SMSDialogActivity
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pushes handed to the app's FirebaseMessagingService end in the app's notifications. */
@RunWith(RobolectricTestRunner::class)
class KekuFCMServiceTest {
    private val context get() = KekuApplication.context
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    /**
     * Wraps type and data in the "payload" JSON; data is inserted as it stands, so it must itself
     * be valid JSON.
     */
    private fun receive(from: String, type: String, data: String) =
        Robolectric.setupService(KekuFCMService::class.java)
            .onMessageReceived(RemoteMessage(from, mapOf("payload" to """{"type":"$type","data":$data}""")))

    private val sender get() = context.getString(R.string.gcm_defaultSenderId)

    /**
     * A missing title or text reads as the string "null" rather than failing.
     */
    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun incomingMessage_showsAnSmsNotificationWithReply_onlyFromTheAppsSender() {
        val sms = """{"body":"Are you there?","type":"sms","from":"+4915112345678","from-name":null,"to":"+12015550150",
            "to-name":null,"entry-id":"4711","date":"2024-03-01 10:15:00"}"""
        // From a sender other than the app's own, nothing is shown.
        receive("123", "incoming-message", sms)
        assertTrue(notifications.allNotifications.isEmpty())

        receive(sender, "incoming-message", sms)
        val notification = notifications.allNotifications.single()
        assertEquals("+4915112345678", notification.title)
        assertEquals("Are you there?", notification.text)
        // The single action is the reply.
        assertEquals(1, notification.actions.size)
        assertEquals(SMSDialogActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun twoSmsNotifications_openTheirOwnConversations() {
        for (from in listOf("+447400123456", "+919812345678")) {
            // The last four digits give each message its own entry id.
            receive(sender, "incoming-message", """{"body":"Hi","type":"sms","from":"$from","from-name":null,"to":"+12015550150",
                "to-name":null,"entry-id":"${from.takeLast(4)}","date":"2024-03-01 10:15:00"}""")
        }
        // Keyed by title, so two notifications with the same sender would collapse into one entry.
        val opened = notifications.allNotifications.associate { it.title to shadowOf(it.contentIntent).savedIntent }
        assertEquals(setOf("+447400123456", "+919812345678"), opened.keys)
        // Each notification opens the conversation of its own sender, not the one received last.
        opened.forEach { (title, intent) -> assertEquals(title, SMSDialogActivity.Contract.readInput(intent).displayName) }
        // The reply action names the sender as the failed-reply notification will show it.
        val reply = shadowOf(notifications.allNotifications.single { it.title == "+447400123456" }.actions.single().actionIntent).savedIntent
        assertEquals("+447400123456", reply.getStringExtra("contact_name"))
    }

    @Test
    fun missedCalls_showsTheMissedCallsNotificationOpeningRecents() {
        receive(sender, "missed_calls", """{"calls":[{"count":3,"name":"Anna","phone_number":"+4915112345678"}],"total_count":3}""")

        // The missed calls notification is posted with id 1.
        val notification = notifications.getNotification(1)
        assertEquals("Anna", notification.title)
        // The text uses the count of the entry, 3.
        assertEquals("3 missed calls", notification.text)
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("recents", opened.getStringExtra("tab"))
    }
}
