/*
 * Maps a voicemail file's JSON fields; only url may be null, the other three are non-null.
 */
package com.ixroren.api.struct

import com.fasterxml.jackson.annotation.JsonProperty

data class VoicemailFile(
    @JsonProperty("url") val url: String?,
    @JsonProperty("duration") val duration: Int,
    @JsonProperty("size") val size: Int,
    @JsonProperty("mime_type") val mimeType: String
)
