/*
 * Pairs the preview and full media files of one call recording, built from JSON by Jackson.
 */
package com.ixroren.api.struct

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class CallRecording
@JsonCreator
constructor(
    @JsonProperty("preview") val preview: MediaFile,
    @JsonProperty("full") val full: MediaFile,
)
