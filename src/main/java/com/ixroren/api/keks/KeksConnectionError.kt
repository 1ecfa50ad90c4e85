/*
 * Exception that wraps a system Error packet and uses its reason as the message.
 */
package com.ixroren.api.keks

import com.ixroren.api.keks.packet.system.Error

class KeksConnectionError(val error: Error) : Exception(error.reason)
