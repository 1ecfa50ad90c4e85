/*
 * Wraps one command as a request entry. The command's own properties are flattened into the same
 * JSON object beside callerid, device_id and a fixed mac_address, and credentials are kept out of
 * the JSON. Parsing of the response is delegated to the wrapped command.
 */
package com.ixroren.api.http.impl

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonUnwrapped
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonMappingException
import com.ixroren.api.http.Command
import com.ixroren.api.http.KekuApiException
import com.ixroren.api.http.withCredentials
import com.ixroren.core.Credentials
import com.ixroren.core.DeviceInfo
import java.io.IOException

/**
 * NON_NULL drops callerid when it is null, so a command built without one sends no such key.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ApiCommand<R>(
        @JsonIgnore private val credentials: Credentials?,
        @get:JsonUnwrapped val command: Command<R>,
        @JsonProperty("callerid") val callerId: String? = null,
        @JsonProperty("device_id") val deviceid: String = defaultDeviceId
) {

    // Fixed placeholder MAC sent with every command
    @JsonProperty("mac_address")
    val mac = "02:00:00:00:00:00"

    /**
     * Runs at construction: credentials go to withCredentials only when the command needs them and
     * some were given.
     */
    init {
        if (command.needsCredentials()) {
            credentials?.let { command.withCredentials(it) }
        }
    }

    @Throws(KekuApiException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
    fun parseResult(result: String): R {
        return command.parseResult(result)
    }

    /**
     * Takes device info instead of an id; a missing one sends defaultDeviceId.
     */
    constructor(command: Command<R>, credentials: Credentials? = null, deviceInfo: DeviceInfo? = null, callerId: String? = null) : this(
            credentials,
            command,
            callerId,
            deviceInfo?.deviceId ?: defaultDeviceId
    )
}
