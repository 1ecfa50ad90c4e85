/*
 * Turns a raw text socket into a packet session. Incoming text frames are parsed into packets.
 * Outgoing payloads are wrapped in a WSPacket with a fresh id, serialized to JSON and written to
 * the socket. The session id and the starting packet id both come from the ConnectionInfo given at
 * construction.
 */
package com.ixroren.api.keks.impl

import com.ixroren.api.keks.packet.Protocol
import com.ixroren.api.keks.packet.WSPacket
import com.ixroren.api.keks.packet.WSPacketParser
import com.ixroren.api.keks.packet.system.ConnectionInfo
import com.ixroren.infra.logger
import com.ixroren.infra.json.Json
import com.ixroren.utils.Try
import io.reactivex.Observable

class KeksSessionImpl(
    private val webSocket: WebSocket,
    private val packetParser: WSPacketParser,
    val connectionInfo: ConnectionInfo
) : KeksSession {

    private val log by logger()

    // Packet ids continue from the last id acknowledged by the server
    private val packetIdGenerator = PacketIdGenerator(connectionInfo.lastAckedMessageId?.toLong() ?: 0L)

    /**
     * Each received text frame maps to exactly one Try from the parser. This stream completes when
     * the socket's received stream completes.
     */
    override val parsedPackets: Observable<Try<WSPacket<Any>>> = webSocket.received
        .map(packetParser::parse)
        .doOnComplete { log.debug("Packets stream completed") }

    override val id: String
        get() = connectionInfo.sessionId


    override fun <Payload : Any> send(protocol: Protocol, payload: Payload): Boolean {
        // A new id is taken on every call, even if the socket then refuses the frame. With
        // lastAckedMessageId 41, the first id sent is "42".
        return send(WSPacket(packetIdGenerator.generate(), protocol, payload))
    }

    override fun close() {
        webSocket.close()
    }

    private fun send(packet: WSPacket<out Any>): Boolean {
        val textPayload = Json.serialize(packet)
        // The result is whatever the socket's send reports.
        return webSocket.send(textPayload = textPayload)
    }

}
