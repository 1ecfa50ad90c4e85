/*
 * Request body that serializes as a commands array holding exactly one command. It hands the raw
 * response text to that command's parser, so the result type is the command's.
 */
package com.ixroren.api.http.impl

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonMappingException
import com.ixroren.api.http.KekuApiException
import java.io.IOException

data class ApiRequest<R>(private val apiCommand: ApiCommand<R>) {
    @JsonProperty("commands")
    fun commands(): List<ApiCommand<*>> = listOf(apiCommand)

    @Throws(KekuApiException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
    fun parseResult(result: String): R {
        return apiCommand.parseResult(result)
    }
}
