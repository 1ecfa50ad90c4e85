package com.ixroren.api.keks.impl

import io.reactivex.Observable

/**
 * A socket contract: a stream of incoming text frames, sending text, and closing.
 */
interface WebSocket {

    val received: Observable<String>

    fun send(textPayload: String): Boolean

    fun close()

}
