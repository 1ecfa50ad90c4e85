/*
 * Holds one decoded packet and reads its id and payload fields from a raw JSON tree.
 */
package com.ixroren.api.keks.packet

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

data class WSPacket<Payload>(@JsonProperty("id") val id: String,
                             @JsonProperty("protocol") val protocol: Protocol,
                             @JsonProperty("payload") val payload: Payload) {

    companion object {
        fun getId(json: JsonNode): String {
            return json.get("id").textValue()
        }
        /**
         * Returns the payload subtree unparsed, so the protocol's payload parser can decode it
         * later.
         */
        fun getPayload(json: JsonNode): JsonNode {
            return json.get("payload")
        }

    }

}
