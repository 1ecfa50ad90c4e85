/*
 * Parses system payload JSON by delegating to one shared TypedPayloadParser.
 */
package com.ixroren.api.keks.packet.system

import com.fasterxml.jackson.databind.JsonNode
import com.ixroren.api.keks.packet.PayloadParser
import com.ixroren.api.keks.packet.common.TypedPayloadParser

object SystemPayloadParser : PayloadParser {

    /**
     * valueOf throws IllegalArgumentException for any name that does not exactly match a constant.
     */
    private val delegate = TypedPayloadParser(SystemPayloadType::valueOf)

    override fun parse(payloadJson: JsonNode) = delegate.parse(payloadJson)
}
