/*
 * Holds TURN credentials parsed from JSON with the backend's TTL and, counting from createdAt
 * (construction time by default), treats them as expired one minute before that TTL runs out.
 */
package com.ixroren.api.struct

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.ixroren.core.model.calls.TurnCredentials
import kotlin.jvm.JvmField
import org.joda.time.DateTime
import org.joda.time.Duration

data class TurnCredentialsWithTtl @JsonCreator constructor(
    @JsonProperty("login") override val login: String,
    @JsonProperty("password") override val password: String,
    @JsonProperty("ip") override val host: String,
    @JsonProperty("password_ttl") val credentialsTtlSeconds: Long,
    val createdAt: DateTime = DateTime.now()
) : TurnCredentials {
    override val port: Int = 3478

    /*
        Returns a duration a bit smaller than TTL reported by the backend.
     */
    val ttlDuration get() = Duration.standardSeconds(credentialsTtlSeconds) - invalidationOffset

    /**
     * Example: password_ttl 600 gives 9 minutes, so validity ends 9 minutes after createdAt.
     */
    val validUntil get() = createdAt + ttlDuration
    val isValid get() = validUntil.isAfterNow

    companion object {
        @JvmField
        val invalidationOffset = Duration.standardMinutes(1)
    }
}
