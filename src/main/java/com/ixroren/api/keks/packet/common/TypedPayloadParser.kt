/*
 * Decodes a payload by reading its "type" field and mapping that name to a payload kind. It then
 * deserializes the whole payload tree into that kind's class.
 */
package com.ixroren.api.keks.packet.common

import com.fasterxml.jackson.databind.JsonNode
import com.ixroren.api.keks.packet.PayloadParser
import com.ixroren.infra.json.Json
import com.ixroren.utils.Try

class TypedPayloadParser<P: Any, E: Enum<E>>(private val findPayloadType: (String) -> PayloadType<P, E>):
        PayloadParser
        where E: PayloadType<P, E> {

    override fun parse(payloadJson: JsonNode): Try<P> {
        // Any error comes back as a failed Try instead of being thrown. This includes a missing
        // "type" field and a name that findPayloadType rejects by throwing.
        return try {
            val typeName = payloadJson.get("type").textValue()
            val type = findPayloadType(typeName)
            Try.success(Json.deserializeTree(payloadJson, type.payloadClass))
        } catch (e: Throwable) {
            Try.failure(e)
        }
    }

    companion object {

        private inline operator fun <P: Any, reified E: Enum<E>> invoke(): TypedPayloadParser<P, E> where E: PayloadType<P, E> {
            return TypedPayloadParser { typeName: String -> enumValueOf<E>(typeName) }
        }

    }

}
