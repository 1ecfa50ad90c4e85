/*
 * Declares the mutable current-user state: credentials, caller ID and sipGateServer, each
 * nullable.
 */
package com.ixroren.core

interface CurrentUserData {
    var credentials: Credentials?
    var callerId: String?
    var sipGateServer: String?
}
