/*
 * Push protocol versions, read and written in JSON as plain integers.
 */
package com.ixroren.api.type

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class PushProtocolVersion(@get:JsonValue val raw: Int) {
  v1(1),
  v2(2);

  companion object {
    @JvmStatic @JsonCreator fun parse(raw: Int): PushProtocolVersion {
      // An unknown number such as 3 makes first throw NoSuchElementException.
      return PushProtocolVersion.values().first { it.raw == raw }
    }
  }
}
