package com.ixroren.service.fcm

import android.app.Application
import com.google.firebase.messaging.RemoteMessage
import com.ixroren.KekuApplication
import com.ixroren.api.ServerTestBase
import com.ixroren.api.signedIn
import com.ixroren.api.waitUntil
import com.ixroren.service.calls.ActiveCallService
import org.Keku.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * An "incoming_call_start" push wakes an app whose calls connection is closed: the call service
 * waits for the call, the connection to the server stand-in is opened again and the call put to
 * the app arrives.
 */
@RunWith(RobolectricTestRunner::class)
class IncomingCallPushTest : ServerTestBase() {
    private val keku get() = KekuApplication.keku

    @After
    fun closeSession() = keku.callsManager.stop()

    @Test
    fun incomingCallStartPush_reconnectsAndTheCallArrives() {
        val credentials = signedIn(server, "+12015550191")
        // Wait for the first connection so that stopping below closes a live session.
        waitUntil { server.isConnected(credentials.login) }
        keku.callsManager.stop()
        waitUntil { !server.isConnected(credentials.login) }
        // With the connection closed the server cannot reach the app, so callApp gives null.
        assertEquals(null, server.callApp(credentials.login, "+4915112345678"))

        val push = """{"type":"incoming_call_start","data":{"session_id":"s1","from":"+4915112345678",
            "to":"${server.account(credentials.login)!!.phone}","type":"call","call_id":"c1"}}"""
        Robolectric.setupService(KekuFCMService::class.java).onMessageReceived(
            RemoteMessage(KekuApplication.context.getString(R.string.gcm_defaultSenderId), mapOf("payload" to push)))

        val app = shadowOf(KekuApplication.context as Application)
        // Drains every service started so far, as the WAIT start need not be the first.
        val started = generateSequence { app.nextStartedService }.toList()
        assertTrue(started.any { it.component?.className == ActiveCallService::class.java.name && it.action == "WAIT" })
        waitUntil { server.isConnected(credentials.login) }
        // The call can be put to the app only once it has reconnected.
        assertTrue(server.callApp(credentials.login, "+4915112345678") != null)
        waitUntil { keku.callsManager.currentCall.value.nullable?.isIncoming == true }
        assertEquals("+4915112345678", keku.callsManager.currentCall.value.nullable!!.remoteUser)
    }
}
