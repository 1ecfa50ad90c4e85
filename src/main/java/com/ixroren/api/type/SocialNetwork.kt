/*
 * Social networks, each written to JSON as its rawName: Facebook becomes fb1.
 */
package com.ixroren.api.type

import com.fasterxml.jackson.annotation.JsonValue

enum class SocialNetwork(@get:JsonValue val rawName: String) {
    Facebook("fb1")
}
