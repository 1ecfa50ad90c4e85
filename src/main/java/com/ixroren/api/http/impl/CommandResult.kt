/*
 * Models the outcome of one command in two layouts. In one, the payload sits under a data key and
 * the error under error or errors. In the other, the payload fields share the object with status.
 * Both take status from an explicit value or, when it is absent, from whether an error was seen.
 * The embedded variant is read by a contextual deserializer that finds the deserializer for the
 * data type argument and reads the JSON tree once.
 */
package com.ixroren.api.http.impl

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.TreeNode
import com.fasterxml.jackson.databind.BeanProperty
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.deser.ContextualDeserializer
import com.fasterxml.jackson.databind.node.ObjectNode
import com.ixroren.api.type.KekuError
import com.ixroren.api.type.Status
import com.ixroren.infra.createLogger
import java.io.IOException

interface CommandResult<out Data> {
    val data: Data?

    val error: KekuError?

    val status: Status

    /**
     * Built by Jackson from a data-keyed object; the error and errors keys both route through the
     * same setter, so when both appear, the one read first is kept.
     */
    class WithDataField<Data> internal constructor(
            @field:JsonProperty("status") private val actualStatus: Status?,
            @field:JsonProperty("data") override val data: Data?
    ) : CommandResult<Data> {

        // Keeps the first error received; later different ones are only logged
        override var error: KekuError? = null
            /**
             * Example: a first error E1 is stored; a later E2 only logs a warning; a repeated E1
             * or a null after E1 changes nothing.
             */
            private set(value) {
                when {
                    field == null -> field = value
                    field != value -> createLogger("HTTP").warn("Got multiple errors for same request: {} and {}", field, value)
                }
            }

        /**
         * Computed on each read, so when status is absent an error set after construction
         * still yields failed.
         */
        override val status: Status
            get() = actualStatus ?: if (error == null) Status.ok else Status.failed

        @JsonSetter("errors")
        protected fun setErrorsJsonField(error: KekuError?) {
            this.error = error
        }

        @JsonSetter("error")
        protected fun setErrorJsonField(error: KekuError?) {
            this.error = error
        }
    }

    /**
     * Unlike WithDataField, the error cannot change after construction, so status is computed
     * once.
     */
    class WithEmbeddedData<out Data> internal constructor(
            @field:JsonProperty("status") private val actualStatus: Status?,
            override val error: KekuError?,
            override val data: Data?
    ) : CommandResult<Data> {

        override val status: Status = actualStatus ?: if (error == null) Status.ok else Status.failed

        companion object {

            /**
             * Works only contextually, because the plain deserialize always throws; Jackson must
             * first call createContextual to get a working instance.
             */
            val deserializer: JsonDeserializer<WithEmbeddedData<*>> = object : JsonDeserializer<WithEmbeddedData<*>>(), ContextualDeserializer {

                override fun deserialize(p: JsonParser?, ctxt: DeserializationContext?): WithEmbeddedData<*> {
                    throw UnsupportedOperationException("Only contextual parsing is possible")
                }

                @Throws(JsonMappingException::class)
                override fun createContextual(context: DeserializationContext, property: BeanProperty?): JsonDeserializer<*> {

                    // The declared type comes from the property when there is one, otherwise from
                    // the context; its first type argument is Data, e.g. WithEmbeddedData<Foo>
                    // gives Foo.
                    val javaType = property?.type ?: context.contextualType
                    val dataDeserializer = context.findRootValueDeserializer(javaType.containedType(0))

                    return concreteDeserializer(dataDeserializer)
                }
            }

            // Data fields are read from the same JSON object that carries the status
            private fun concreteDeserializer(dataDeserializer: JsonDeserializer<Any?>): JsonDeserializer<CommandResult.WithEmbeddedData<*>> {
                return object : JsonDeserializer<WithEmbeddedData<*>>() {

                    @Throws(IOException::class)
                    override fun deserialize(parser: JsonParser, context: DeserializationContext): WithEmbeddedData<*> {

                        val codec = parser.codec
                        // The whole object is read into a tree so it can be checked for status and
                        // error keys and then replayed to the data deserializer; a non-object
                        // value fails this cast.
                        val root = codec.readTree<TreeNode>(parser) as ObjectNode
                        // A response lacking "status" is treated as ok unless it carries an error.
                        val statusText = root.get("status")?.asText()
                        val status = statusText?.let { Status.parse(it) }

                        // Example: {"status":"ok","error":"x"} still parses data and drops the
                        // error, while a missing status with an errors key takes the error branch.
                        if (status == Status.ok || (status == null && root.get("error") == null && root.get("errors") == null)) {
                            // treeAsTokens starts before the first token, so nextToken moves onto
                            // the object start the data deserializer expects; the status key is
                            // part of what it reads.
                            val dataParser = codec.treeAsTokens(root)
                            dataParser.nextToken()
                            val data = dataDeserializer.deserialize(dataParser, context)
                            return WithEmbeddedData(actualStatus = status, error = null, data = data)

                        } else {
                            // error takes precedence over errors; the node is read as text and
                            // mapped by fromAnyCode, and data stays null.
                            val errorText = (root.get("error") ?: root.get("errors")).asText()
                            val error = KekuError.fromAnyCode(errorText)
                            return WithEmbeddedData(actualStatus = status, error = error, data = null)
                        }
                    }
                }
            }
        }
    }
}
