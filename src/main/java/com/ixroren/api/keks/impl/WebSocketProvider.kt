package com.ixroren.api.keks.impl

import com.ixroren.utils.concurrent.ListenableFuture

/**
 * Reports whether a socket may start, and opens new sockets asynchronously behind a future.
 */
interface WebSocketProvider {

    fun canStart(): Boolean

    fun startNewSocket(address: String, sessionId: String?): ListenableFuture<WebSocket>

}
