/*
 * Address plus an optional session id, the same pair that KeksClient.start takes.
 */
package com.ixroren.api.keks

data class KeksConnectionParameters(
    val address: String,
    val sessionId: String? = null
)
