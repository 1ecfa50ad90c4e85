package com.ixroren.api.keks.impl

import com.ixroren.api.keks.packet.WSPacket

/**
 * Pairs a packet with a socket as one immutable value.
 */
data class SocketPacket(
    val socket: WebSocket,
    val packet: WSPacket<out Any>
)
