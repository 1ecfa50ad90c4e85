/*
 * Error payload whose only field, "reason", Jackson fills through the annotated constructor.
 */
package com.ixroren.api.keks.packet.system

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class Error @JsonCreator constructor(
    @JsonProperty("reason") val reason: String,
) : Payload()
