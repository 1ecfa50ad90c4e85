package com.ixroren.infra.okhttp.ws

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.slf4j.Logger

/**
 * Logs every event of one socket, tagged with its address; incoming frames use ">>>" to mirror the
 * "<<<" of the sender's own log lines.
 */
class LoggingWebSocketListener(private val address: String, private val logger: Logger) : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) {
        logger.debug("{} opened: {}", address, response)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        logger.debug("{} >>> {}", address, text)
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        // Binary frames log only their size, never their content.
        logger.debug("{} >>> {} bytes", address, bytes.size())
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        logger.debug("{} closing: {} {}", address, code, reason)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        logger.debug("{} closed: {} {}", address, code, reason)
    }

    override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
        // The throwable goes last so the stack trace is logged; response is null when no HTTP
        // reply arrived.
        logger.error("$address failed, response: $response", throwable)
    }
}
