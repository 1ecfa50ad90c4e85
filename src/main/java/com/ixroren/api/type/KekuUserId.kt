/*
 * Wraps a string user id that Jackson writes as the bare string and rebuilds through raw.
 */
package com.ixroren.api.type

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.ixroren.core.model.type.Id

data class KekuUserId(@get:JsonValue override val raw: String) : Id<String> {
  companion object {
    @JvmStatic @JvmName("raw")
    @JsonCreator fun raw(raw: String) = KekuUserId(raw)
  }
}
