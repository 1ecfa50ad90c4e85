/*
 * Builds a Jackson module that reads BigDecimal values from their exact text and writes them as
 * JSON strings rounded to a fixed scale, sharing one deserializer across every scale.
 */
package com.ixroren.infra.json

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule
import java.math.BigDecimal

object BigDecimalJacksonModule {
    operator fun invoke(serializationScale: Int): SimpleModule = SimpleModule()
        .addSerializer(BigDecimal::class.java, serializer(serializationScale))
        .addDeserializer(BigDecimal::class.java, deserializer)

    val deserializer: JsonDeserializer<BigDecimal> = object : JsonDeserializer<BigDecimal>() {
        override fun deserialize(
            parser: JsonParser,
            context: DeserializationContext
        ): BigDecimal {
            // valueAsString gives the text of both string and number tokens, so 0.1 keeps its
            // exact digits rather than passing through a double.
            return BigDecimal(parser.valueAsString)
        }
    }

    fun serializer(scale: Int): JsonSerializer<BigDecimal> = object : JsonSerializer<BigDecimal>() {
        override fun serialize(value: BigDecimal, gen: JsonGenerator, serializers: SerializerProvider) {
            // Rounds half up to the scale: with scale 2, 1.005 becomes "1.01" and 3 becomes
            // "3.00".
            val string = value.setScale(scale, BigDecimal.ROUND_HALF_UP).toString()
            gen.writeString(string)
        }
    }
}
