// Stand-in of the app's own Keku server (not rebuilt): the calls web socket (<base>/ws, the gate
// server the login names). It opens a session only for the cookie of a login ("system" packet
// "connected" with the session id, or "error" not_authorized), resumes a session by ?session_id=,
// answers "sapog" start_call with accept_call (an SDP answer made from the offer) or stop_call when
// the balance can't pay a minute; a start_call to a Keku user's id rings that user's app, free, and
// passes its answer or hang-up back. It takes accept_call/stop_call/dtmf, echoes "echo" packets,
// records every call in the account's recent calls, and can put an incoming call to the app (callApp).
package com.ixroren.stubserver

import com.fasterxml.jackson.databind.JsonNode
import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class SocketSession(val id: String, val login: String) {
    var socket: WebSocket? = null
    var lastReceivedId: String? = null
    val sentIds = AtomicLong(0)
}

/** A call through the socket; [direction] is "outgoing" (made by the app) or "incoming" (put to it). */
class ActiveCall(val id: String, val login: String, val direction: String, val from: String, val to: String, val startedAt: Long) {
    var answeredAt: Long? = null
    var endedAt: Long? = null
    var endReason: String? = null
    val dtmf = StringBuilder()
    /** The other leg of a call between two Keku users' apps. */
    var peer: String? = null
    val answered: Boolean get() = answeredAt != null
    val ended: Boolean get() = endedAt != null
}

class CallsSocket(private val server: KekuServer) {
    private val json = LegacyApi.json
    private val sessions = mutableMapOf<String, SocketSession>()
    val calls = linkedMapOf<String, ActiveCall>()

    private val state: ServerState get() = server.state

    /** Whether [login] has a socket session open now. */
    fun isConnected(login: String): Boolean = sessions.values.any { it.login == login && it.socket != null }

    fun upgrade(request: RecordedRequest): MockResponse {
        val token = request.getHeader("Cookie")?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter('=')
        val askedSession = request.requestUrl?.queryParameter("session_id")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            private var session: SocketSession? = null

            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(state) {
                val account = state.sessions[token]?.let { state.accounts[it] }?.takeUnless { it.blocked }
                if (account == null) {
                    webSocket.send(packet("1", "system", mapOf("type" to "error", "reason" to "not_authorized")))
                    webSocket.close(1000, "not_authorized")
                    return@synchronized
                }
                val resumed = sessions[askedSession]?.takeIf { it.login == account.login }
                val opened = resumed ?: SocketSession(state.randomString(16), account.login).also { sessions[it.id] = it }
                opened.socket = webSocket
                session = opened
                send(opened, "system", mapOf("type" to "connected", "session_id" to opened.id, "last_acked_message_id" to opened.lastReceivedId))
            }

            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(state) {
                session?.let { receive(it, json.readTree(text)) } ?: Unit
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                detach(webSocket)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = detach(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = detach(webSocket)

            private fun detach(webSocket: WebSocket) = synchronized(state) {
                session?.takeIf { it.socket === webSocket }?.socket = null
            }
        })
    }

    private fun packet(id: String, protocol: String, payload: Any?): String =
        json.writeValueAsString(mapOf("id" to id, "protocol" to protocol, "payload" to payload))

    private fun send(session: SocketSession, protocol: String, payload: Any?): Boolean =
        session.socket?.send(packet(session.sentIds.incrementAndGet().toString(), protocol, payload)) ?: false

    private fun sendTo(login: String, protocol: String, payload: Any?): Boolean =
        sessions.values.filter { it.login == login && it.socket != null }.map { send(it, protocol, payload) }.any { it }

    private fun receive(session: SocketSession, packet: JsonNode) {
        session.lastReceivedId = packet.get("id")?.asText()
        val payload = packet.get("payload")
        when (packet.get("protocol")?.asText()) {
            "echo" -> send(session, "echo", payload)
            "sapog" -> sapog(session, payload)
        }
    }

    private fun sapog(session: SocketSession, payload: JsonNode) {
        val callId = payload.get("call_id")?.asText() ?: return
        val now = System.currentTimeMillis()
        when (payload.get("type")?.asText()) {
            "start_call" -> startCall(session, callId, payload, now)
            "accept_call" -> calls[callId]?.takeIf { it.login == session.login && !it.ended }?.let { call ->
                call.answeredAt = now
                call.peer?.let { calls[it] }?.takeUnless { it.ended }?.let { caller ->
                    caller.answeredAt = now
                    sendTo(caller.login, "sapog", mapOf("type" to "accept_call", "call_id" to caller.id, "sdp" to payload.get("sdp")?.asText().orEmpty()))
                }
            }
            "dtmf" -> calls[callId]?.takeIf { it.login == session.login }?.dtmf?.append(payload.get("signal")?.asText().orEmpty())
            "stop_call" -> calls[callId]?.takeIf { it.login == session.login && !it.ended }?.let {
                end(it, payload.get("reason")?.asText() ?: "hangup", now)
                it.peer?.let(::hangUp)
            }
        }
    }

    /**
     * An outgoing call. To a Keku user's id it rings that user's app (as callApp does), free; to the
     * phone network it is answered at once, unless a minute can't be paid.
     */
    private fun startCall(session: SocketSession, callId: String, payload: JsonNode, now: Long) {
        val account = state.accounts.getValue(session.login)
        val callee = state.accountByUserId(payload.get("to")?.asText().orEmpty())
        val to = callee?.userId ?: payload.get("to")?.asText().orEmpty().let { if (digitsOf(it).isEmpty()) it else "+" + digitsOf(it) }
        val call = ActiveCall(callId, account.login, "outgoing", payload.get("from")?.asText().orEmpty(), to, now)
        calls[callId] = call
        if (callee != null) {
            call.peer = callApp(callee.login, account.userId, payload.get("sdp")?.asText().orEmpty())?.also { calls.getValue(it).peer = callId }
            if (call.peer != null) return
        }
        val rate = Tables.rateFor(to)
        val refusal = when {
            callee != null -> "unavailable"
            rate == null -> "unknown_destination"
            account.available(now) < rate.callCents.movePointLeft(2) -> "low_balance"
            else -> null
        }
        if (refusal != null) {
            end(call, refusal, now)
            send(session, "sapog", mapOf("type" to "stop_call", "call_id" to callId, "reason" to refusal))
        } else {
            call.answeredAt = now
            send(session, "sapog", mapOf("type" to "accept_call", "call_id" to callId, "sdp" to Sdp.answer(payload.get("sdp")?.asText().orEmpty(), state)))
        }
    }

    /** Puts a call from [from] to the app of [login]; its id, or null when that app has no session open. */
    fun callApp(login: String, from: String, sdp: String = Sdp.offer(state)): String? {
        val account = state.accounts[login] ?: return null
        val call = ActiveCall(java.util.UUID.randomUUID().toString(), login, "incoming", from, account.defaultCallerId, System.currentTimeMillis())
        val sent = sendTo(login, "sapog", mapOf("type" to "start_call", "call_id" to call.id, "sdp" to sdp,
            "from" to from, "to" to account.defaultCallerId))
        if (!sent) return null
        calls[call.id] = call
        return call.id
    }

    /** The far end hangs up [callId]: stop_call goes to the app and the call is recorded. */
    fun hangUp(callId: String): Boolean {
        val call = calls[callId]?.takeUnless { it.ended } ?: return false
        end(call, "remote_hangup", System.currentTimeMillis())
        sendTo(call.login, "sapog", mapOf("type" to "stop_call", "call_id" to callId, "reason" to "remote_hangup"))
        return true
    }

    /** Ends [call] and records it in the account's recent calls, charging an answered outgoing one to the phone network. */
    private fun end(call: ActiveCall, reason: String, now: Long) {
        call.endedAt = now
        call.endReason = reason
        val account = state.accounts[call.login] ?: return
        val seconds = call.answeredAt?.let { ((now - it + 999) / 1000).toInt() } ?: 0
        val remote = if (call.direction == "outgoing") call.to else call.from
        val rate = Tables.rateFor(remote)
        val charged = call.direction == "outgoing" && call.answered && rate != null && call.peer == null
        val cost = if (charged) rate!!.callCents * BigDecimal((seconds + 59) / 60) else BigDecimal.ZERO
        if (charged) account.charge(cost.movePointLeft(2), now)
        val missed = call.direction == "incoming" && !call.answered
        val voicemail = missed && account.forwardingRules.any { it.voicemail && digitsOf(it.srcPhone) == digitsOf(call.to) }
        account.callerIds.firstOrNull { digitsOf(it.phone) == digitsOf(if (call.direction == "outgoing") call.from else call.to) }?.lastUsed = now
        account.calls += CallRecord(
            state.nextId(), if (missed) "missed" else call.direction, call.from, call.to, call.startedAt, seconds, cost,
            if (call.direction == "outgoing") rate?.callCents else null, rate?.destination ?: "Unknown",
            recording = if (account.callRecordingEnabled == true && seconds > 0) "ready" else "unavailable",
            voicemail = if (voicemail) "ready" else "unavailable",
            voicemailSeconds = if (voicemail) (((now - call.startedAt) / 1000).toInt()).coerceAtLeast(1) else 0
        )
    }

    companion object {
        const val SESSION_COOKIE = "keku_session"
    }
}

/** The SDP the stand-in's far end sends: an answer made from the app's offer, or an offer of its own. */
object Sdp {
    private fun iceLines(state: ServerState) = listOf("a=ice-ufrag:" + state.randomString(8), "a=ice-pwd:" + state.randomString(24))
    private const val candidate = "a=candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"

    /** The offer's lines with the far end's origin, ICE credentials and host candidate, and the opposite direction. */
    fun answer(offer: String, state: ServerState): String {
        val (ufrag, pwd) = iceLines(state)
        return offer.lines().filter { it.isNotBlank() && !it.startsWith("a=candidate:") }.flatMap { line ->
            when {
                line.startsWith("o=") -> listOf("o=keku-stand-in ${state.nextId()} 2 IN IP4 127.0.0.1")
                line.startsWith("a=setup:") -> listOf("a=setup:active")
                line.startsWith("a=ice-ufrag:") -> listOf(ufrag)
                line.startsWith("a=ice-pwd:") -> listOf(pwd)
                line == "a=sendonly" -> listOf("a=recvonly")
                line == "a=recvonly" -> listOf("a=sendonly")
                line.startsWith("m=") -> listOf(line, candidate)
                else -> listOf(line)
            }
        }.joinToString("\r\n", postfix = "\r\n")
    }

    fun offer(state: ServerState): String = (listOf(
        "v=0", "o=keku-stand-in ${state.nextId()} 1 IN IP4 127.0.0.1", "s=-", "t=0 0",
        "m=audio 9 UDP/TLS/RTP/SAVPF 111 0", candidate, "c=IN IP4 127.0.0.1", "a=mid:0",
        "a=rtpmap:111 opus/48000/2", "a=rtpmap:0 PCMU/8000", "a=setup:actpass"
    ) + iceLines(state) + "a=sendrecv").joinToString("\r\n", postfix = "\r\n")
}
