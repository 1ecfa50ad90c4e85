/*
 * Wraps the voicemail file object read from the JSON key "file".
 */
package com.ixroren.api.struct

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class Voicemail @JsonCreator constructor(
    @JsonProperty("file") val file: VoicemailFile
)
