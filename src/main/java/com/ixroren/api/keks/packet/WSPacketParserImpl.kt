/*
 * Parses packet text into a JSON tree and picks the Protocol named by its "protocol" field. It
 * hands the payload subtree to that protocol's parser, then wraps the result with the packet id.
 */
package com.ixroren.api.keks.packet

import com.fasterxml.jackson.databind.JsonNode
import com.ixroren.infra.json.Json
import com.ixroren.utils.Try
import com.ixroren.utils.map

class WSPacketParserImpl: WSPacketParser {

    override fun parse(json: String): Try<WSPacket<Any>> {
        val packetTree = Json.deserializeToTree(json)
        val protocolName = packetTree.get("protocol").textValue()
        // Using find gives null for an unknown name, where valueOf would throw.
        val protocol = Protocol.values().find { it.name == protocolName }
        return if (protocol == null) {
            Try.failure(UnknownPacketException("Don't know how to parse packet of protocol $protocolName"))
        } else {
            parse(WSPacket.getId(packetTree), protocol, WSPacket.getPayload(packetTree))
        }
    }

    private fun parse(id: String, protocol: Protocol, payloadJson: JsonNode): Try<WSPacket<Any>> {
        return protocol.payloadParser.parse(payloadJson).map { payload ->
            WSPacket(id, protocol, payload)
        }
    }

}
