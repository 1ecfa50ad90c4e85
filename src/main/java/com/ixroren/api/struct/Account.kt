/*
 * Account data read by Jackson; JSON "has_email" fills isEmailVerified, and Kotlin callers that
 * omit it get true.
 */
package com.ixroren.api.struct

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class Account @JsonCreator constructor(
    @JsonProperty(value = "has_email") val isEmailVerified: Boolean = true,
)
