/*
 * Maps device kinds to integer codes; JSON carries the code, and parse turns it back.
 */
package com.ixroren.api.type

import com.fasterxml.jackson.annotation.JsonValue

enum class DeviceType(@JsonValue val rawValue: Int) {
    Android(2);

    companion object {
        @JvmStatic
        fun parse(rawValue: Int) = values().filter { it.rawValue == rawValue }.firstOrNull() ?: throw IllegalArgumentException("Unknown raw value: $rawValue")
    }
}
