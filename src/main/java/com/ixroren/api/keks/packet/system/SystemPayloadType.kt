/*
 * Pairs each lowercase type name with its payload class, and the case-sensitive valueOf lookup
 * uses these names.
 */
package com.ixroren.api.keks.packet.system

import com.ixroren.api.keks.packet.common.PayloadType
import kotlin.reflect.KClass

enum class SystemPayloadType(override val payloadClass: KClass<out Payload>) : PayloadType<Payload, SystemPayloadType> {
    connected(ConnectionInfo::class),
    error(Error::class),
}
