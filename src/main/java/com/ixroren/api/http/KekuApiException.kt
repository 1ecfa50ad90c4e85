/*
 * Exception that carries a structured KekuError alongside an optional message.
 */
package com.ixroren.api.http

import com.ixroren.api.type.KekuError

class KekuApiException(val error: KekuError, message: String?) : Exception(message)
