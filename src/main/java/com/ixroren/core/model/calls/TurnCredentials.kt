/*
 * Describes a TURN server endpoint together with the login and password used to reach it.
 */
package com.ixroren.core.model.calls

interface TurnCredentials {

    val host: String

    val port: Int

    val login: String

    val password: String
}
