/*
 * Push token kinds, written to JSON as their lowercase raw names.
 */
package com.ixroren.api.type

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class TokenType(@get:JsonValue val raw: String) {
  Android("android"),
  ChromeApp("chromeapp"),
  IOS("ios"),
  IOSVoip("ios_voip");

  companion object {
    @JvmStatic @JsonCreator fun parse(raw: String): TokenType {
      // Matching is exact and case-sensitive, so "Android" throws NoSuchElementException.
      return TokenType.values().first { it.raw == raw }
    }
  }
}
