/*
 * Links each type name to its payload class; constant names are the exact strings valueOf matches
 * during parsing.
 */
package com.ixroren.api.keks.packet.sapog

import com.ixroren.api.keks.packet.common.PayloadType
import kotlin.reflect.KClass

enum class SapogPayloadType(override val payloadClass: KClass<out SapogPayload>) : PayloadType<SapogPayload, SapogPayloadType> {
  start_call(StartCall::class),
  stop_call(StopCall::class),
  accept_call(AcceptCall::class),
  dtmf(Dtmf::class)
}
