/*
 * Wraps a raw string file identifier so Jackson reads and writes it as a bare JSON string.
 */
package com.ixroren.api.type

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.ixroren.core.model.type.Id

data class FileId(@get:JsonValue override val raw: String) : Id<String> {

    companion object {
        @JsonCreator @JvmStatic @JvmName("raw") fun raw(raw: String) = FileId(raw)
    }
}
