/*
 * Sealed base for API commands. Subclasses supply Properties (controller, type name, credentials
 * policy) and a result parser, and Jackson builds the request body from the getters here. The
 * controller's ApiVersion decides which credential fields appear: v1 sends username and password,
 * v2 sends login and password, and v2rest sends only a nested credentials object. Credentials are
 * attached after construction through withCredentials, and parseResult hands the reply text to the
 * parser.
 */
package com.ixroren.api.http

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonMappingException
import com.ixroren.api.http.impl.ApiVersion
import com.ixroren.api.http.impl.CommandResultParser
import com.ixroren.api.http.impl.Controller
import com.ixroren.core.Credentials

import java.io.IOException

sealed class Command<R> {
    @get:JsonIgnore
    protected abstract val parser: CommandResultParser<R>

    @Throws(KekuApiException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
    open fun parseResult(json: String): R {
        return parser.parseResult(json)
    }

    enum class CredentialsPolicy {
        NoCredentials, Optional, Required
    }

    data class Properties(
            val controller: Controller,
            val type: String,
            val credentialsPolicy: CredentialsPolicy = CredentialsPolicy.Required
    )

    @get:JsonIgnore
    internal abstract val properties: Properties

    @get:JsonIgnore
    var credentials: Credentials? = null
        internal set

    @get:JsonIgnore
    val apiVersion: ApiVersion get() = properties.controller.apiVersion

    @get:JsonIgnore
    val controller: Controller get() = properties.controller

    @JsonProperty("type")
    fun getType(): String {
        return properties.type
    }

    /**
     * NON_EMPTY drops this key when the value is null or empty, so only v2 requests with a login
     * carry it.
     */
    @JsonProperty("login")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    open fun getLogin() = if (apiVersion == ApiVersion.v2) credentials?.login else null

    @JsonProperty("username")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    open fun getUsername() = if (apiVersion == ApiVersion.v1) credentials?.login else null

    @JsonProperty("password")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    open fun getPassword() = if (apiVersion == ApiVersion.v2rest) null else credentials?.password

    @JsonProperty("credentials")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    open fun getApiCredentials() = if (apiVersion == ApiVersion.v2rest) credentials else null

    /**
     * True only when the policy is Optional or Required and no credentials are attached yet, so an
     * Optional command also reports true here.
     */
    fun needsCredentials() = properties.credentialsPolicy != CredentialsPolicy.NoCredentials && credentials == null
}
