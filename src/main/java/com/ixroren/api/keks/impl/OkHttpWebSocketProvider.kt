package com.ixroren.api.keks.impl

import com.ixroren.api.http.impl.onConfiguredServer
import com.ixroren.core.Threads
import com.ixroren.infra.AppDebugger
import com.ixroren.infra.createLogger
import com.ixroren.infra.okhttp.ws.CompositeWebSocketListener
import com.ixroren.infra.okhttp.ws.IncomingTextMessagesListener
import com.ixroren.infra.okhttp.ws.LoggingWebSocketListener
import com.ixroren.utils.concurrent.ListenableFuture
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicLong
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import io.reactivex.Observable

class OkHttpWebSocketProvider(
    private val okHttpClient: OkHttpClient
) : WebSocketProvider {

    // Follows the server address setting (see Settings.serverAddress) on every read
    private val kekuComUrl get() = HttpUrl.parse(onConfiguredServer("https://www.messenger.example"))!!
    private val socketCounter = AtomicLong(0)

    // A socket can only be started once session cookies are present
    override fun canStart(): Boolean {
        val cookies = okHttpClient.cookieJar().loadForRequest(kekuComUrl)
        return cookies.isNotEmpty()
    }

    override fun startNewSocket(address: String, sessionId: String?): ListenableFuture<WebSocket> {
        // Runs on the HTTP IO pool, so the caller gets a future and never blocks on the connection
        // setup.
        return Threads.httpIO.submit(Callable {
            startNewSocketImpl(address = address, sessionId = sessionId)
        })
    }

    private fun startNewSocketImpl(address: String, sessionId: String?): WebSocket {
        // The session id goes on as a query parameter so the server can resume that session; null
        // opens a fresh one. With the server address setting, the socket goes to that server's
        // host and port (ws://) with the same path.
        val addr = onConfiguredServer(if (sessionId == null) address else "$address?session_id=$sessionId")

        // The counter gives each socket its own log tag, e.g. the third socket logs as "WS[3]".
        val logger = createLogger("WS[${socketCounter.incrementAndGet()}]")
        val request = Request.Builder().get().url(addr).build()

        val loggingWebSocketListener = LoggingWebSocketListener(address, logger)
        val appDebuggerWebSocketListener = AppDebugger.webSocketListener
        val incomingTextMessagesListener = IncomingTextMessagesListener()

        // All three listeners receive every event, so logging and the debugger see the same frames
        // the app consumes.
        val listener = CompositeWebSocketListener(
            loggingWebSocketListener,
            appDebuggerWebSocketListener,
            incomingTextMessagesListener
        )

        val socket = okHttpClient.newWebSocket(request, listener)

        return object : WebSocket {
            override val received: Observable<String> = incomingTextMessagesListener.packets

            // Returns OkHttp's result, which is false when the socket is closing or its outgoing
            // queue is full.
            override fun send(textPayload: String): Boolean {
                logger.debug("{} <<< {}", address, textPayload)
                return socket.send(textPayload)
            }

            override fun close() {
                logger.debug("{} will be closed", address)
                // Code 1000 is a normal closure; cancel then drops the connection at once rather
                // than waiting for the server's close reply.
                socket.close(1000, "Bye")
                socket.cancel()
            }
        }
    }


}
