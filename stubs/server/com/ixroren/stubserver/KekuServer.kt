// Stand-in of the app's own Keku server (not rebuilt): one in-process server on 127.0.0.1 (OkHttp's
// MockWebServer with a Dispatcher) that answers every request of the app's request classes (form API
// v1/v2, v2rest login, greetings, calls web socket) from the state it keeps in memory. A test or the
// start run starts it, points Settings.serverAddress at [address], and reads or changes what only the
// server side can: the codes it "sent", blocking an account, credit, a bonus, a plan, an incoming call or SMS.
package com.ixroren.stubserver

import java.io.Closeable
import java.math.BigDecimal
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class KekuServer : Closeable {
    val state = ServerState()
    val turnSecret: String = state.randomString(32)
    private val server = MockWebServer()
    val legacy = LegacyApi(this, userRoutes() + accountRoutes() + contactRoutes() + smsRoutes() + callRoutes() + smartdialRoutes())
    private val rest = RestApi(this)
    val socket = CallsSocket(this)

    /** Starts listening on 127.0.0.1 (a free port). */
    fun start(): KekuServer {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(state) { route(request) }
        })
        java.util.logging.Logger.getLogger(MockWebServer::class.java.name).level = java.util.logging.Level.WARNING
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** The value for Settings.serverAddress: "http://127.0.0.1:<port>/". */
    val address: String get() = "http://127.0.0.1:${server.port}/"

    /** The calls web socket address the login gives as gate server. */
    val gateAddress: String get() = "ws://127.0.0.1:${server.port}/ws"

    fun url(path: String): String = address + path

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath().removePrefix("/")
        val body = request.body.clone()
        return when {
            path == "ws" -> socket.upgrade(request)
            request.method == "POST" && OldApi.handles(path, body.clone().readUtf8()) -> OldApi.answer(this, path, body.readUtf8())
            request.method == "POST" && (path.startsWith(V1) || path.startsWith(V2)) ->
                RestApi.jsonResponse(legacy.handle(path, body.readUtf8()))
            request.method == "POST" && path.startsWith("_api2/rest/") -> rest.handle(path, body.readUtf8())
            request.method == "POST" && path == "_api2/greetings/upload" ->
                rest.uploadGreeting(request.getHeader("Content-Type").orEmpty(), body.readByteArray())
            path == "_api2/greetings/download" -> rest.downloadGreeting(url.queryParameter("file_id"))
            path.startsWith("_media/") -> rest.media(path)
            path == "controlpanel/enter" -> rest.purchasePage(url.queryParameter("token"))
            path.startsWith("invite/") -> rest.invitePage(path.removePrefix("invite/"))
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** Every code sent to [phone] (by "sms" or "call"), oldest first. */
    fun codesSentTo(phone: String): List<IssuedCode> = synchronized(state) { state.issuedCodes.filter { digitsOf(it.phone) == digitsOf(phone) } }

    fun lastCodeSentTo(phone: String): String? = codesSentTo(phone).lastOrNull()?.code

    fun account(login: String): Account? = synchronized(state) { state.accounts[login] }

    /** Blocks (or unblocks) an account: its login is then answered as blocked and its socket refused. */
    fun blockAccount(login: String, blocked: Boolean = true) = synchronized(state) { state.accounts.getValue(login).blocked = blocked }

    /** Adds credit to an account, as a completed payment would. */
    fun addCredit(login: String, dollars: String) = synchronized(state) {
        val account = state.accounts.getValue(login)
        account.credits = account.credits + BigDecimal(dollars)
        account.payments += System.currentTimeMillis() to BigDecimal(dollars)
    }

    /** Gives an account a bonus of [dollars] that expires in 30 days, as a promotion would. */
    fun addBonus(login: String, dollars: String) = synchronized(state) {
        val now = System.currentTimeMillis()
        state.accounts.getValue(login).bonuses += Bonus(state.nextId(), BigDecimal(dollars), BigDecimal("0.00"), now, now + 30L * ServerState.DAY, "Bonus")
    }

    /** Gives an account one of Tables.plans, running for the plan's days. */
    fun addPlan(login: String, planId: Long) = synchronized(state) {
        val plan = Tables.plans.first { it.planId == planId }
        state.accounts.getValue(login).plans += OwnedPlan(plan, System.currentTimeMillis() + plan.days * ServerState.DAY, plan.minutes, false)
    }

    /** An SMS from [from] arrives for the account [login]. */
    fun deliverSms(login: String, from: String, text: String) = synchronized(state) {
        val account = state.accounts.getValue(login)
        val now = System.currentTimeMillis()
        account.sms += StoredSms(state.nextId(), "incoming", normalizePhone(from), account.defaultCallerId, text, now, now, "delivered",
            BigDecimal.ZERO, BigDecimal.ZERO, Tables.rateFor(from)?.destination)
    }

    /** Puts an incoming call from [from] to the app of [login]: the call id, or null when its socket isn't open. */
    fun callApp(login: String, from: String): String? = synchronized(state) { socket.callApp(login, from) }

    /** The far end hangs up the call [callId]. */
    fun hangUp(callId: String): Boolean = synchronized(state) { socket.hangUp(callId) }

    fun call(callId: String): ActiveCall? = synchronized(state) { socket.calls[callId] }

    fun calls(login: String): List<ActiveCall> = synchronized(state) { socket.calls.values.filter { it.login == login } }

    fun isConnected(login: String): Boolean = synchronized(state) { socket.isConnected(login) }

    override fun close() = server.shutdown()
}
