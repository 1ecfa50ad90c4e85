/*
 * Groups the domain, username and password used for a SIP connection.
 */
package com.ixroren.api.struct

data class SipConnectionDetails(
        val domain: String,
        val username: String,
        val password: String
)
