/*
 * Exposes read-only SIP connection values: a domain, an IP and a login, all strings.
 */
package com.ixroren.core

interface SipSettings {

    val domain: String

    val IP: String

    val login: String
}
