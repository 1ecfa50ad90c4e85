/*
 * Reads a response whose command may sit under "commands" as an object, as the first element of an
 * array, or at the top level with no such field. MaybeObjectWrapper's Deserializer is contextual.
 * Jackson gives createContextual the full generic type, its type arguments are captured, and the
 * returned deserializer buffers the body as a tree and dispatches on the shape of "commands".
 * ObjectWrapper serves only the object case, binding "commands" through its annotated constructor
 * parameter. Each path ends by wrapping one CommandResult, so callers read command whatever the
 * shape.
 */
package com.ixroren.api.http.impl

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.core.TreeNode
import com.fasterxml.jackson.databind.BeanProperty
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.ContextualDeserializer
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * The "commands" field can be either array or object, so this class implements automatic (context-depended) deserialization,
 * producing MaybeObjectWrapper class instance. This allows to implement CommandsHolder interface.
 */
interface CommandsHolder<R, C : CommandResult<R>> {
    val command: C

    class ObjectWrapper<R, C : CommandResult<R>>(@JsonProperty("commands") override val command: C) : CommandsHolder<R, C>

    /**
     * DO NOT USE WITHOUT @JsonDeserialize
     */
    class MaybeObjectWrapper<R, C : CommandResult<R>>(override val command: C) : CommandsHolder<R, C> {

        object Deserializer : JsonDeserializer<MaybeObjectWrapper<*, *>>(), ContextualDeserializer {

            /**
             * Throws NotImplementedError. Reading works only through the deserializer returned by
             * createContextual.
             */
            override fun deserialize(p: JsonParser?, ctxt: DeserializationContext?): MaybeObjectWrapper<*, *> = TODO("Not supported")

            override fun createContextual(context: DeserializationContext, property: BeanProperty?): JsonDeserializer<*>? {
                // Example: for MaybeObjectWrapper<Foo, CommandResult.WithDataField<Foo>> the
                // captured array is [Foo, WithDataField<Foo>], reused on each deserialize call.
                val type = context.contextualType
                val containedTypes = (0 until type.containedTypeCount()).map(type::containedType).toTypedArray()
                return object : JsonDeserializer<MaybeObjectWrapper<*, *>>() {
                    override fun deserialize(parser: JsonParser, context: DeserializationContext): MaybeObjectWrapper<*, *> =
                            deserializeContextual(parser, context, containedTypes)
                }
            }

            @Suppress("UNCHECKED_CAST")
            private fun deserializeContextual(parser: JsonParser, context: DeserializationContext, containedTypes: Array<JavaType>): MaybeObjectWrapper<*, *> {
                val codec = parser.codec
                // Buffers the whole body so its shape can be inspected and then replayed. The cast
                // throws ClassCastException when the body is not a JSON object.
                val objectNode = codec.readTree<TreeNode>(parser) as ObjectNode
                val treeParser = codec.getTreeParser(objectNode)
                if (objectNode.has("commands")) {
                    val commandsNode: JsonNode = objectNode.get("commands")
                    when {
                        commandsNode.isObject -> {
                            // Rebuilds ObjectWrapper with the same two type arguments, so
                            // "commands" is bound as the command type.
                            val deserializer = context.findRootValueDeserializer(context.typeFactory.constructParametricType(ObjectWrapper::class.java, *containedTypes)) as JsonDeserializer<ObjectWrapper<*, *>>
                            val command = deserializer.deserialize(treeParser, context).command as CommandResult<Any>
                            return MaybeObjectWrapper(command)
                        }
                        commandsNode.isArray -> {
                            // Index 1 is the command type.
                            val deserializer = context.findRootValueDeserializer(containedTypes[1])
                            // Only the first array element is read, and any further commands are
                            // ignored.
                            val firstCommandNode = commandsNode[0]
                            val command = deserializer.deserialize(codec.getTreeParser(firstCommandNode), context) as CommandResult<Any>
                            return MaybeObjectWrapper(command)
                        }
                        else -> throw JsonMappingException.from(parser, "Commands field was neither object, nor array, can't parse. Actual value: %s".format(commandsNode))
                    }
                } else {
                    // With no "commands" field the whole body is the command. last() is the same
                    // type as index 1 when there are two arguments.
                    val deserializer = context.findRootValueDeserializer(containedTypes.last())
                    val command = deserializer.deserialize(treeParser, context) as CommandResult<Any>
                    return MaybeObjectWrapper(command)
                }
            }

            /**
             * treeAsTokens returns a parser that sits before the first token. nextToken advances
             * it to the opening token, which deserializers called directly expect as the current
             * token.
             */
            private fun ObjectCodec.getTreeParser(tree: TreeNode): JsonParser =
                    treeAsTokens(tree).apply { nextToken() }
        }
    }
}
