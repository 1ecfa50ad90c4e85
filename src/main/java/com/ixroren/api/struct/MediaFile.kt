/*
 * Holds a media file's details as Jackson reads them from JSON; both URLs may be null, mimeType
 * may not.
 */
package com.ixroren.api.struct

import com.fasterxml.jackson.annotation.JsonProperty

data class MediaFile(
    @param:JsonProperty("url") val url: String?,
    @param:JsonProperty("duration") val duration: Int,
    @param:JsonProperty("size") val size: Int,
    @param:JsonProperty("public-url") val publicUrl: String?,
    @param:JsonProperty("mime-type") val mimeType: String
)
