/*
 * Turns a JSON response body into a typed result, read either from a command envelope or from a
 * wrapper with error and payload fields. The companion's factories build a Jackson JavaType for
 * the expected data and pass it to forJavaType, which wraps parseResultImpl; forApi25 wraps
 * parseResultOfApi25 instead. parseResultImpl nests the data type into a CommandResult variant
 * chosen by DataPlacement, then into CommandsHolder.MaybeObjectWrapper, and reads its single
 * command. A failed status or a non-null error becomes a KekuApiException, and missing data falls
 * back to successData.
 */
package com.ixroren.api.http.impl

import com.fasterxml.jackson.databind.JavaType
import com.ixroren.api.http.KekuApiException
import com.ixroren.api.type.KekuError
import com.ixroren.api.type.Status
import com.ixroren.infra.json.Json
import com.ixroren.utils.or
import java.io.IOException
import kotlin.reflect.KClass

interface CommandResultParser<out T> {
    @Throws(IOException::class)
    fun parseResult(json: String): T

    companion object {
        /**
         * Default fallback when a command parses without data. Its type is () -> Nothing, so it
         * fits every () -> R parameter, and any parser left with it throws instead of returning a
         * value.
         */
        private val throwNoDataException: () -> Nothing = {
            throw KekuApiException(
                    KekuError.UnknownInternalError,
                    "No data has been parsed from response. Override successData if you need default value to return"
            )
        }

        private inline operator fun <reified R : Any> invoke(dataPlacement: DataPlacement): CommandResultParser<R> = forClass(R::class, dataPlacement)

        private inline operator fun <reified R : Any> invoke(dataPlacement: DataPlacement, noinline successData: () -> R): CommandResultParser<R> = forClass(R::class, dataPlacement, successData)

        fun <R : Any> forClass(resultDataClass: KClass<R>, dataPlacement: DataPlacement, successData: () -> R = throwNoDataException): CommandResultParser<R> = forClass(resultDataClass.java, dataPlacement, successData)

        /**
         * constructType on a bare Class carries no type arguments, so generic result classes
         * should go through forJavaType with a built type.
         */
        fun <R> forClass(resultDataClass: Class<R>, dataPlacement: DataPlacement, successData: () -> R = throwNoDataException): CommandResultParser<R> =
                forJavaType(
                        resultType = Json.typeFactory.constructType(resultDataClass),
                        dataPlacement = dataPlacement,
                        successData = successData
                )

        fun <R : Any> forListOf(itemClass: KClass<R>, dataPlacement: DataPlacement, successData: () -> List<R> = throwNoDataException): CommandResultParser<List<R>> =
                forListOf(itemClass.java, dataPlacement, successData)

        /**
         * Example: itemClass Foo gives List<Foo>, so each array element is bound to Foo rather
         * than to a generic map.
         */
        fun <R> forListOf(itemClass: Class<R>, dataPlacement: DataPlacement, successData: () -> List<R> = throwNoDataException): CommandResultParser<List<R>> =
                forJavaType(
                        resultType = Json.typeFactory.constructParametricType(List::class.java, itemClass),
                        dataPlacement = dataPlacement,
                        successData = successData
                )

        private inline fun <reified K, reified V> forMap(dataPlacement: DataPlacement): CommandResultParser<Map<K, V>> =
                forJavaType(
                        resultType = Json.typeFactory.constructMapLikeType(Map::class.java, K::class.java, V::class.java),
                        dataPlacement = dataPlacement
                )

        /**
         * Inner elements are bound as Any, so Jackson yields its default forms such as maps,
         * lists, strings and numbers. The data is always read from a data field, and no fallback
         * is given.
         */
        fun forArrayOfArraysOfAny(): CommandResultParser<List<List<Any>>> =
                forJavaType(
                        resultType = Json.typeFactory.constructParametricType(
                                List::class.java,
                                Json.typeFactory.constructParametricType(List::class.java, Any::class.java)
                        ),
                        dataPlacement = DataPlacement.DataObject
                )


        /**
         * For bodies with error and payload fields rather than a commands envelope. No successData
         * fallback applies here.
         */
        fun <R : Any> forApi25(resultClass: KClass<R>): CommandResultParser<R> =
                object : CommandResultParser<R> {
                    override fun parseResult(json: String): R =
                            parseResultOfApi25(json, resultClass)
                }

        /**
         * The parser captures type, placement and fallback. Each parseResult call runs
         * parseResultImpl from scratch and shares no state with other calls.
         */
        fun <R> forJavaType(resultType: JavaType, dataPlacement: DataPlacement, successData: () -> R = throwNoDataException): CommandResultParser<R> =
                object : CommandResultParser<R> {
                    override fun parseResult(json: String): R =
                            parseResultImpl(json, resultType, dataPlacement, successData)
                }

        @Throws(IOException::class)
        private fun <R> parseResultImpl(json: String, resultType: JavaType, dataPlacement: DataPlacement, successData: () -> R): R {
            // Example: resultType Foo with EmbeddedData yields
            // CommandResult.WithEmbeddedData<Foo>, and with DataObject yields
            // CommandResult.WithDataField<Foo>. The when has no else branch, so a new
            // DataPlacement value needs a branch here.
            val commandResultType = Json.typeFactory.constructParametricType(
                    when (dataPlacement) {
                        DataPlacement.EmbeddedData -> CommandResult.WithEmbeddedData::class.java
                        DataPlacement.DataObject -> CommandResult.WithDataField::class.java
                    },
                    resultType
            )

            // Type arguments are the data type and the command type, and the wrapper's
            // deserializer reads the command with the latter.
            val commandsHolderType = Json.typeFactory.constructParametricType(
                    CommandsHolder.MaybeObjectWrapper::class.java,
                    resultType,
                    commandResultType
            )

            val command = Json.deserialize<CommandsHolder<R, CommandResult<R>>>(json, commandsHolderType).command

            if (command.status == Status.failed) {
                val error = command.error.let { it.or(KekuError.UnknownInternalError) }
                // The cause is appended only when the or step produced a different value than
                // command.error, so the raw value still shows in the message.
                val cause = if (error == command.error) "" else ", cause: ${command.error}"
                throw KekuApiException(error, "Command failed with error $error$cause")
            }

            // A missing or JSON-null data field both end here. With the default fallback this
            // throws, so commands that may succeed without data need an explicit successData.
            return command.data ?: successData()
        }

        @Suppress("UNCHECKED_CAST")
        @Throws(IOException::class)
        private fun <R : Any> parseResultOfApi25(json: String, resultClass: KClass<R>): R {
            val jsonType = Json.typeFactory.constructType(resultClass.java)
            val outerWrapperType = Json.typeFactory.constructParametricType(
                    Api2RestResponse::class.java,
                    jsonType
            )

            val response: Api2RestResponse<R> = Json.deserialize(json, outerWrapperType)
            // A non-null error wins even when a payload is also present, and is mapped to a
            // KekuError before throwing.
            response.error?.let { error ->
                val kekuError = KekuError.fromApi2RestError(error)
                throw KekuApiException(kekuError, "Command failed with error $error")
            }

            // For Unit the payload is ignored, so an empty payload is accepted. Every other class
            // needs a non-null payload. The cast holds because the Unit branch only runs when R is
            // Unit.
            return when (resultClass) {
                Unit::class -> Unit
                else -> response.payload
                        ?: throw KekuApiException(
                                KekuError.UnknownInternalError,
                                "Keku api returned null result then non-null result expected"
                        )
            } as R
        }

    }
}
