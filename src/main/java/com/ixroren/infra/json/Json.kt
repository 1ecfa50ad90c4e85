/*
 * Holds one shared Jackson ObjectMapper and thin helpers that write objects to JSON text or trees
 * and read them back, all through that mapper and its configuration. The mapper gets the Kotlin
 * module, the custom command deserializers and the BigDecimal module. Reading is lenient, while
 * writing emits only explicitly named properties, in alphabetical order. ConstructorPropertyNames
 * lets Kotlin constructor properties annotated with @JsonProperty pass that explicit-name rule.
 */
package com.ixroren.infra.json

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonLocation
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.AnnotationIntrospector
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyName
import com.fasterxml.jackson.databind.introspect.Annotated
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.type.TypeFactory
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.ixroren.api.http.impl.CommandResult
import com.ixroren.api.http.impl.CommandsHolder
import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.javaGetter

object Json {
    private val kekuModule = SimpleModule()
        .addDeserializer(CommandResult.WithEmbeddedData::class.java, CommandResult.WithEmbeddedData.deserializer)
        .addDeserializer(CommandsHolder.MaybeObjectWrapper::class.java, CommandsHolder.MaybeObjectWrapper.Deserializer)

    /**
     * Every BigDecimal this mapper writes gets two decimal places through the module's scale
     * argument.
     */
    val mapper: ObjectMapper = ObjectMapper()
        .registerKotlinModule()
        .registerModule(kekuModule)
        .registerModule(BigDecimalJacksonModule(serializationScale = 2))
        .apply {
            // Reads may fill final fields and skip JSON keys that match no property, so unexpected
            // keys do not fail parsing.
            setConfig(
                deserializationConfig
                    .with(MapperFeature.ALLOW_FINAL_FIELDS_AS_MUTATORS)
                    .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            )

            // With all auto-detection off, only members carrying an explicit name, such as
            // @JsonProperty, are written, and their alphabetical order keeps output stable.
            setConfig(
                serializationConfig
                    .with(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
                    .without(MapperFeature.AUTO_DETECT_FIELDS)
                    .without(MapperFeature.AUTO_DETECT_GETTERS)
                    .without(MapperFeature.AUTO_DETECT_IS_GETTERS)
                    .without(MapperFeature.AUTO_DETECT_SETTERS)
            )

            // The pair consults ConstructorPropertyNames only when the default introspector finds
            // no name for a member; deserialization keeps the default introspector alone.
            setAnnotationIntrospectors(
                AnnotationIntrospector.pair(serializationConfig.annotationIntrospector, ConstructorPropertyNames),
                deserializationConfig.annotationIntrospector
            )
        }

    /**
     * A @JsonProperty on a Kotlin constructor property lands on the constructor parameter only,
     * which Jackson does not write; this gives the property's getter that name, so it is written
     * like the annotated fields and getters.
     */
    private object ConstructorPropertyNames : NopAnnotationIntrospector() {
        override fun findNameForSerialization(a: Annotated): PropertyName? {
            // Only methods are considered; any other annotated member gets no extra name.
            val getter = (a as? AnnotatedMethod)?.annotated ?: return null
            // Reflection failures end in null rather than an exception, and the return inside the
            // lambda leaves the whole method because runCatching is inline. Example: for class
            // Foo(@JsonProperty("x") val a: Int), getter getA maps to property a, then to
            // constructor parameter a, giving the name x.
            val name = runCatching {
                val kClass = getter.declaringClass.kotlin
                val property = kClass.declaredMemberProperties.find { it.javaGetter == getter } ?: return null
                kClass.primaryConstructor?.parameters?.find { it.name == property.name }?.findAnnotation<JsonProperty>()?.value
            }.getOrNull()
            return name?.let { PropertyName(it) }
        }
    }

    private fun DeserializationContext.failWithUnexpectedToken(clazz: Class<*>, parser: JsonParser): Nothing {
        handleUnexpectedToken(clazz, parser)
        throw IllegalStateException()
    }

    fun serialize(input: Any): String {
        return mapper.writeValueAsString(input)
    }

    /**
     * T is chosen by the caller and not checked here, so it must match the node kind produced,
     * such as ObjectNode for a data class.
     */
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
     * Builds a JavaType from the class and delegates, so both overloads share the same error
     * handling.
     */
    fun <T : Any> deserialize(json: String, clazz: KClass<T>): T {
        val type = typeFactory.constructType(clazz.java)
        return deserialize(json, type)
    }

    /**
     * Taking a JavaType lets generic targets built with typeFactory, such as a list of some class,
     * keep their element type.
     */
    fun <T : Any> deserialize(json: String, type: JavaType): T {
        return try {
            mapper.readValue<T>(json, type)
        } catch (e: IncompatibleClassChangeError) {
            // Report linkage errors raised during reflection as a regular parse failure.
            throw JsonParseException("Failed to parse json: $json", JsonLocation.NA, e)
        }
    }

    inline val typeFactory: TypeFactory
        get() = mapper.typeFactory
}
