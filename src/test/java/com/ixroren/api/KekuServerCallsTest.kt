/*
 * Drives the app's calls manager and API client against the test server from ServerTestBase,
 * covering outgoing, incoming and app-to-app calls plus a session fed a packet it cannot parse. In
 * most tests the sign-in opens the calls web socket, then a call is placed or received and both
 * the app's call state and the server's own record of it are checked. One test swaps the socket
 * provider for an in-memory socket and waits for that socket to be closed. OtherApp is a second
 * client that logs in over HTTP, carries the session cookie onto the gate web socket and queues
 * the "sapog" payloads it receives, so a test can answer a call as the callee. After every test
 * the calls manager is stopped so no session carries into the next test.
 */
package com.ixroren.api

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.ixroren.KekuApplication
import com.ixroren.api.http.request.v2.calls.RemoveCallRecordings
import com.ixroren.api.http.request.v2.settings.SetCallRecordingEnabled
import com.ixroren.api.http.request.v2.user.GetCallRecording
import com.ixroren.api.http.request.v2.user.GetRecentCallsList
import com.ixroren.api.keks.impl.KeksSessionManager
import com.ixroren.api.keks.impl.WebSocketProvider
import com.ixroren.api.keks.impl.WebSocket as AppSocket
import com.ixroren.api.type.CallType
import com.ixroren.api.type.RecordingState
import com.ixroren.core.Credentials
import com.ixroren.core.calls.Call
import com.ixroren.stubserver.KekuServer
import com.ixroren.stubserver.Sdp
import com.ixroren.utils.concurrent.ListenableFuture
import io.reactivex.Observable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The calls web socket: the login opens the app's session (KeksClientNgImpl), calls go both ways, and
 * a call to a Keku user's id rings that user's app.
 */
@RunWith(RobolectricTestRunner::class)
class KekuServerCallsTest : ServerTestBase() {
    /**
     * Getters rather than stored values, so each use reads the current KekuApplication.keku
     * instead of whatever existed when the test object was built.
     */
    private val keku get() = KekuApplication.keku
    private val api get() = keku.apiClient

    /**
     * Runs after each test, failing ones included.
     */
    @After
    fun closeSession() = keku.callsManager.stop()

    /** Signs up and logs in as the app does; the login opens the web socket session. */
    private fun connected(phone: String): Credentials = signedIn(server, phone).also {
        // Waits until the server reports the login connected, so a call placed right after this
        // returns has a live session to go through.
        waitUntil { server.isConnected(it.login) }
    }

    @Test
    fun outgoingCall_isAnsweredEndedAndRecorded() {
        val credentials = connected("+12125550201")
        // Only this paid call gets credit; the free call test adds none and expects a cost of
        // 0.00.
        server.addCredit(credentials.login, "5.00")
        // Awaited so the setting is stored before makeCall; the recent-calls entry is later
        // expected to be Ready.
        api.execute(SetCallRecordingEnabled(true)).await()

        val call = keku.callsManager.makeCall("+442079460000").await()
        waitUntil { call.state.value == Call.State.InProgress }
        // single() fails on zero or several calls, so the server must hold exactly one call for
        // this login, and it must be answered.
        assertTrue(server.calls(credentials.login).single().answered)
        Thread.sleep(100)
        call.hangup()
        // Waits for the server's record to end before the recent-calls list is read.
        waitUntil { server.calls(credentials.login).single().ended }

        // single() also checks that the list holds exactly one entry.
        val recent = api.execute(GetRecentCallsList(null)).await().single()
        assertEquals(CallType.outgoing, recent.direction)
        assertEquals("+442079460000", recent.destNumber)
        assertEquals(RecordingState.Ready, recent.recordingState)
        assertTrue(api.execute(GetCallRecording(recent.entryID)).await().full.duration >= 1)
        // The entry stays after its recording is removed, so single() still succeeds and only its
        // state turns Unavailable.
        api.execute(RemoveCallRecordings(listOf(recent.entryID))).await()
        assertEquals(RecordingState.Unavailable, api.execute(GetRecentCallsList(null)).await().single().recordingState)
    }

    @Test
    fun aSocketWhoseFirstPacketFailsToParse_isClosed() {
        // Counted down by the socket's close(), the one event this test waits for.
        val closed = CountDownLatch(1)
        val socket = object : AppSocket {
            // Emits one packet whose protocol is "unknown", then completes.
            override val received: Observable<String> = Observable.just("""{"id":"1","protocol":"unknown","payload":{}}""")
            override fun send(textPayload: String) = true
            override fun close() = closed.countDown()
        }
        val sockets = object : WebSocketProvider {
            override fun canStart() = true
            // Every start succeeds at once with the same socket, whatever address or session id is
            // passed.
            override fun startNewSocket(address: String, sessionId: String?) = ListenableFuture.completed<AppSocket>(socket)
        }
        // The Disposable from subscribe is kept so the session is ended in the finally block even
        // when the assertion fails.
        val session = KeksSessionManager(keku.getAuthenticationManager(), sockets).newReconnectingSession("ws://calls.example", null).subscribe()
        try {
            // await returns false after 5 seconds if close() was never called, which fails the
            // assertion.
            assertTrue(closed.await(5, TimeUnit.SECONDS))
        } finally {
            session.dispose()
        }
    }

    /** Another Keku user's app as the calls socket sees it: logged in, it keeps the "sapog" packets it gets. */
    private class OtherApp(server: KekuServer, credentials: Credentials) : WebSocketListener() {
        private val json = ObjectMapper()
        /**
         * Filled on OkHttp's listener thread and polled by the test thread, which
         * LinkedBlockingQueue allows.
         */
        val sapog = LinkedBlockingQueue<JsonNode>()
        val socket: WebSocket

        init {
            val client = OkHttpClient()
            val body = json.writeValueAsString(mapOf("type" to "login", "credentials" to mapOf("login" to credentials.login, "password" to credentials.password)))
            // A blocking login with the body
            // {"type":"login","credentials":{"login":…,"password":…}}; its response carries the
            // session cookie.
            val login = client.newCall(Request.Builder().url(server.address + "_api2/rest/user")
                .post(RequestBody.create(MediaType.get("application/json"), body)).build()).execute()
            // Keeps only the name=value part of Set-Cookie, so "sid=abc; Path=/" becomes
            // "sid=abc"; !! throws if the login set no cookie.
            socket = client.newWebSocket(Request.Builder().url(server.gateAddress)
                .header("Cookie", login.header("Set-Cookie")!!.substringBefore(';')).build(), this)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Packets of other protocols are dropped, and only the payload of a "sapog" packet is
            // queued.
            json.readTree(text).takeIf { it["protocol"].asText() == "sapog" }?.let { sapog.add(it["payload"]) }
        }

        /**
         * Wraps the payload in the same id/protocol/payload envelope the app's socket reads.
         */
        fun send(payload: Map<String, String>) = socket.send(json.writeValueAsString(mapOf("id" to "1", "protocol" to "sapog", "payload" to payload)))
    }

    @Test
    fun freeCallToAKekuUser_ringsThatUserAtNoCharge() {
        // Only signed up: the callee's session is OtherApp's socket, not the app's.
        val callee = signUp(server, "+12125550203")
        val calleeApp = OtherApp(server, callee)
        waitUntil { server.isConnected(callee.login) }
        val credentials = connected("+12125550204")

        // the id the app keeps for a contact who is a Keku user (ContactDetailsActivity.startFreeKekuCall)
        val call = keku.callsManager.makeCall(server.account(callee.login)!!.userId).await()
        // poll returns null after 15 seconds with nothing queued, and !! then fails the test.
        val ringing = calleeApp.sapog.poll(15, TimeUnit.SECONDS)!!
        assertEquals("start_call", ringing["type"].asText())
        assertEquals(server.account(credentials.login)!!.userId, ringing["from"].asText())
        // Answers with an SDP built from the caller's offer, echoing back the server's call_id so
        // the server can match the answer.
        calleeApp.send(mapOf("type" to "accept_call", "call_id" to ringing["call_id"].asText(), "sdp" to Sdp.answer(ringing["sdp"].asText(), server.state)))
        waitUntil { call.state.value == Call.State.InProgress }
        call.hangup()
        // The caller's hangup must reach the callee as "stop_call".
        assertEquals("stop_call", calleeApp.sapog.poll(15, TimeUnit.SECONDS)!!["type"].asText())
        // 1000 is the web socket code for a normal closure.
        calleeApp.socket.close(1000, null)

        waitUntil { server.calls(credentials.login).single().ended }
        assertEquals("0.00", api.execute(GetRecentCallsList(null)).await().single().cost)
    }

    @Test
    fun incomingCall_reachesTheAppAndEndsWhenTheCallerHangsUp() {
        val credentials = connected("+12125550202")
        // callApp gives back the server's call id, needed below to hang up from the caller's side.
        val callId = server.callApp(credentials.login, "+4915112345678")!!
        // currentCall holds an optional value; nullable turns it into a Kotlin nullable.
        waitUntil { keku.callsManager.currentCall.value.nullable?.isIncoming == true }
        assertEquals("+4915112345678", keku.callsManager.currentCall.value.nullable!!.remoteUser)

        server.hangUp(callId)
        waitUntil { keku.callsManager.currentCall.value.nullable == null }
        // The app never answered, so the entry is listed as missed.
        assertEquals(CallType.missed, api.execute(GetRecentCallsList(null)).await().single().direction)
    }
}
