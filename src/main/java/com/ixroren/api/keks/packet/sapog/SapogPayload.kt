/*
 * Sealed base of sapog payloads; its serialized type is found by matching the subclass in
 * SapogPayloadType, and throws NoSuchElementException if the subclass is unlisted.
 */
package com.ixroren.api.keks.packet.sapog

import com.fasterxml.jackson.annotation.JsonProperty

sealed class SapogPayload {
  abstract val callId: String

  // Resolved from the concrete payload class
  @get:JsonProperty("type")
  val type: SapogPayloadType
    get() = SapogPayloadType
        .values()
        .first { it.payloadClass == this::class }
}
