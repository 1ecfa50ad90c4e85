/*
 * Turns one packet's payload JSON into an object, wrapped in Try.
 */
package com.ixroren.api.keks.packet

import com.fasterxml.jackson.databind.JsonNode
import com.ixroren.utils.Try

interface PayloadParser {

    fun parse(payloadJson: JsonNode): Try<Any>

}
