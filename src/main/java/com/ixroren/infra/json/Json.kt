package com.ixroren.infra.json

import com.fasterxml.jackson.core.JsonLocation
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.type.TypeFactory
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.ixroren.api.http.impl.CommandResult
import com.ixroren.api.http.impl.CommandsHolder
import kotlin.reflect.KClass

object Json {
    private val kekuModule = SimpleModule()
        .addDeserializer(CommandResult.WithEmbeddedData::class.java, CommandResult.WithEmbeddedData.deserializer)
        .addDeserializer(CommandsHolder.MaybeObjectWrapper::class.java, CommandsHolder.MaybeObjectWrapper.Deserializer)

    /**
     * Shared mapper; all reads and writes in this object go through it, so a config change here
     * affects every caller.
     */
    val mapper: ObjectMapper = ObjectMapper()
        .registerKotlinModule()
        .registerModule(kekuModule)
        .registerModule(BigDecimalJacksonModule(serializationScale = 2))
        .apply {
            // Unknown properties are ignored on read, so extra fields in incoming JSON don't fail
            // deserialization.
            setConfig(
                deserializationConfig
                    .with(MapperFeature.ALLOW_FINAL_FIELDS_AS_MUTATORS)
                    .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            )

            // With every auto-detect flag off, only explicitly annotated properties are written,
            // in alphabetical order for stable output.
            setConfig(
                serializationConfig
                    .with(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
                    .without(MapperFeature.AUTO_DETECT_FIELDS)
                    .without(MapperFeature.AUTO_DETECT_GETTERS)
                    .without(MapperFeature.AUTO_DETECT_IS_GETTERS)
                    .without(MapperFeature.AUTO_DETECT_SETTERS)
            )
        }

    /**
     * handleUnexpectedToken is expected to throw; the trailing throw only satisfies the Nothing
     * return type.
     */
    private fun DeserializationContext.failWithUnexpectedToken(clazz: Class<*>, parser: JsonParser): Nothing {
        handleUnexpectedToken(clazz, parser)
        throw IllegalStateException()
    }

    fun serialize(input: Any): String {
        return mapper.writeValueAsString(input)
    }

    fun <T : JsonNode> serializeToTree(input: Any): T {
        return mapper.valueToTree<T>(input)
    }

    private inline fun <reified T : Any> deserialize(json: String): T {
        return deserialize(json, T::class)
    }

    fun <T : Any> deserializeTree(json: JsonNode, clazz: KClass<T>): T {
        return mapper.treeToValue(json, clazz.java)
    }

    fun deserializeToTree(json: String): JsonNode = mapper.readTree(json)


    /**
     * Builds a JavaType from the raw class, so generic type arguments are lost; use the JavaType
     * overload for parameterised types.
     */
    fun <T : Any> deserialize(json: String, clazz: KClass<T>): T {
        val type = typeFactory.constructType(clazz.java)
        return deserialize(json, type)
    }

    fun <T : Any> deserialize(json: String, type: JavaType): T {
        return try {
            mapper.readValue<T>(json, type)
        } catch (e: IncompatibleClassChangeError) {
            // Report linkage errors raised during reflection as a regular parse failure.
            throw JsonParseException("Failed to parse json: $json", JsonLocation.NA, e)
        }
    }

    /**
     * Inline getter so callers can build JavaTypes for the overload above from the same mapper's
     * factory.
     */
    inline val typeFactory: TypeFactory
        get() = mapper.typeFactory
}
