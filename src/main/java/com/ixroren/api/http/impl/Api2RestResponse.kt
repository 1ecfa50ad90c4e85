/*
 * Jackson-built response envelope holding an optional payload of a generic type and an optional
 * error that carries a message and a numeric code.
 */
package com.ixroren.api.http.impl

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class Api2RestResponse<Result>
@JsonCreator
constructor(
        @JsonProperty("payload") val payload: Result?,
        @JsonProperty("error") val error: Error?
) {
    data class Error @JsonCreator constructor(
            @JsonProperty("message") val message: String,
            @JsonProperty("code") val code: Int
    )
}
