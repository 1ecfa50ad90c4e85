/*
 * Parses sapog payloads by handing the JSON to a TypedPayloadParser whose lookup lambda resolves
 * SapogPayloadType constants.
 */
package com.ixroren.api.keks.packet.sapog

import com.fasterxml.jackson.databind.JsonNode
import com.ixroren.api.keks.packet.PayloadParser
import com.ixroren.api.keks.packet.common.TypedPayloadParser
import com.ixroren.utils.Try

object SapogPayloadParser : PayloadParser {
  private val delegate =
      TypedPayloadParser<SapogPayload, SapogPayloadType>({
        // Enum valueOf is case-sensitive and throws IllegalArgumentException for names with no
        // matching constant.
        SapogPayloadType.valueOf(it)
      })

  override fun parse(payloadJson: JsonNode) = delegate.parse(payloadJson)
}
