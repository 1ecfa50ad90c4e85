/*
 * Two-valued result status that reads case-insensitively and maps to a boolean.
 */
package com.ixroren.api.type

import com.fasterxml.jackson.annotation.JsonCreator
import com.ixroren.infra.createLogger
import kotlin.jvm.JvmStatic

enum class Status {
    ok,
    failed;

    fun toBoolean(): Boolean {
        return this == ok
    }

    companion object {
        private val log by lazy { createLogger(Status::class.java) }

        @JsonCreator @JvmStatic
        fun parse(string: String) = try {
            // Lowercasing lets "OK" or "Failed" match; any other text is logged and treated as
            // failed instead of throwing.
            valueOf(string.toLowerCase())
        } catch (exception: IllegalArgumentException) {
            log.error("Unknown status: '{}'", string)
            failed
        }
    }
}
