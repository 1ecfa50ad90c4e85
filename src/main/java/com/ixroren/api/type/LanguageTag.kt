/*
 * Holds a language and country pair, written to JSON as "language-country" and read back by parse.
 */
package com.ixroren.api.type

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import java.util.Locale

class LanguageTag(val language: String, val country: String) {

  constructor(locale: Locale) : this(locale.language, locale.country)

  @JsonValue override fun toString(): String {
    return "$language-$country"
  }

  companion object {
    @JvmStatic @JsonCreator fun parse(raw: String): LanguageTag {
      // Exactly two dash-separated parts are required: "en-US" parses, while "en" or "zh-Hant-TW"
      // throw IllegalArgumentException.
      val words = raw.split('-', ignoreCase = true)
      if (words.size != 2) throw IllegalArgumentException("$raw is not a LanguageTag")
      return LanguageTag(words[0], words[1])
    }
  }
}
