/*
 * Ties each wire protocol name to the parser for its payloads.
 */
package com.ixroren.api.keks.packet

import com.ixroren.api.keks.packet.echo.EchoPayloadParser
import com.ixroren.api.keks.packet.sapog.SapogPayloadParser
import com.ixroren.api.keks.packet.system.SystemPayloadParser

/**
 * Constant names must match the packet's "protocol" text exactly.
 */
enum class Protocol(val payloadParser: PayloadParser) {

    system(SystemPayloadParser),
    echo(EchoPayloadParser),
    sapog(SapogPayloadParser)

}
