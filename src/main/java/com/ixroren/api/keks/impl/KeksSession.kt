/*
 * Describes one server session: its id, sending a payload under a protocol, a stream of
 * Try-wrapped packets, and closing.
 */
package com.ixroren.api.keks.impl

import com.ixroren.api.keks.packet.Protocol
import com.ixroren.api.keks.packet.WSPacket
import com.ixroren.utils.Try
import io.reactivex.Observable

interface KeksSession {
    val id: String
    fun <Payload : Any> send(protocol: Protocol, payload: Payload): Boolean
    val parsedPackets: Observable<Try<WSPacket<Any>>>
    fun close()
}
