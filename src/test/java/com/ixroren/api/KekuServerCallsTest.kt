package com.ixroren.api

import com.ixroren.KekuApplication
import com.ixroren.api.http.request.v2.calls.RemoveCallRecordings
import com.ixroren.api.http.request.v2.settings.SetCallRecordingEnabled
import com.ixroren.api.http.request.v2.user.GetCallRecording
import com.ixroren.api.http.request.v2.user.GetRecentCallsList
import com.ixroren.api.type.CallType
import com.ixroren.api.type.RecordingState
import com.ixroren.core.Credentials
import com.ixroren.core.calls.Call
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The calls web socket: the login opens the app's session (KeksClientNgImpl), calls go both ways. */
@RunWith(RobolectricTestRunner::class)
class KekuServerCallsTest : ServerTestBase() {
    private val keku get() = KekuApplication.keku
    private val api get() = keku.apiClient

    @After
    fun closeSession() = keku.callsManager.stop()

    /** Signs up and logs in as the app does; the login opens the web socket session. */
    private fun connected(phone: String): Credentials = signedIn(server, phone).also {
        waitUntil { server.isConnected(it.login) }
    }

    @Test
    fun outgoingCall_isAnsweredEndedAndRecorded() {
        val credentials = connected("+12125550201")
        api.execute(SetCallRecordingEnabled(true)).await()

        val call = keku.callsManager.makeCall("+442079460000").await()
        waitUntil { call.state.value == Call.State.InProgress }
        assertTrue(server.calls(credentials.login).single().answered)
        Thread.sleep(100)
        call.hangup()
        waitUntil { server.calls(credentials.login).single().ended }

        val recent = api.execute(GetRecentCallsList(null)).await().single()
        assertEquals(CallType.outgoing, recent.direction)
        assertEquals("+442079460000", recent.destNumber)
        assertEquals(RecordingState.Ready, recent.recordingState)
        assertTrue(api.execute(GetCallRecording(recent.entryID)).await().full.duration >= 1)
        api.execute(RemoveCallRecordings(listOf(recent.entryID))).await()
        assertEquals(RecordingState.Unavailable, api.execute(GetRecentCallsList(null)).await().single().recordingState)
    }

    @Test
    fun incomingCall_reachesTheAppAndEndsWhenTheCallerHangsUp() {
        val credentials = connected("+12125550202")
        val callId = server.callApp(credentials.login, "+4915112345678")!!
        waitUntil { keku.callsManager.currentCall.value.nullable?.isIncoming == true }
        assertEquals("+4915112345678", keku.callsManager.currentCall.value.nullable!!.remoteUser)

        server.hangUp(callId)
        waitUntil { keku.callsManager.currentCall.value.nullable == null }
        assertEquals(CallType.missed, api.execute(GetRecentCallsList(null)).await().single().direction)
    }
}
