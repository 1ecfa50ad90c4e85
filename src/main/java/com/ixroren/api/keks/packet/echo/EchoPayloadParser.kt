/*
 * Returns the payload node's string as the result; Jackson's textValue() gives null for non-string
 * nodes.
 */
package com.ixroren.api.keks.packet.echo

import com.fasterxml.jackson.databind.JsonNode
import com.ixroren.api.keks.packet.PayloadParser
import com.ixroren.utils.Try

object EchoPayloadParser : PayloadParser {
  override fun parse(payloadJson: JsonNode): Try<String> =
      Try.success(payloadJson.textValue())
}
