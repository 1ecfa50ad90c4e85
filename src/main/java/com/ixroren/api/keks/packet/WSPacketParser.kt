/*
 * Turns a raw packet string into a WSPacket, reporting failures through Try.
 */
package com.ixroren.api.keks.packet

import com.ixroren.utils.Try

interface WSPacketParser {

    fun parse(json: String): Try<WSPacket<Any>>

}
