/*
 * Client with an explicit start and stop lifecycle; send reports success as a Boolean, and
 * incoming packets arrive through received.
 */
package com.ixroren.api.keks

import com.ixroren.api.keks.packet.Protocol
import com.ixroren.api.keks.packet.WSPacket
import io.reactivex.Observable

interface KeksClient {
    val received: Observable<WSPacket<Any>>
    fun canStart(): Boolean
    fun start(address: String, sessionId: String? = null)
    fun stop()
    fun <Payload : Any> send(protocol: Protocol, payload: Payload): Boolean
}
