/*
 * Failure reported when a packet names a protocol with no matching constant.
 */
package com.ixroren.api.keks.packet

class UnknownPacketException(message: String): Exception(message)
