/*
 * Declares the contract for logging in with credentials, checking the stored ones, and keeping a
 * successful login's account and gate server.
 */
package com.ixroren.core.model.auth

import com.ixroren.api.http.request.v2rest.Login
import com.ixroren.api.type.AuthStatus
import com.ixroren.core.Credentials
import com.ixroren.utils.concurrent.ListenableFuture

interface AuthenticationManager {
    fun checkCredentials(): ListenableFuture<AuthStatus>
    fun authenticate(credentials: Credentials): ListenableFuture<Login.Result>
    /**
     * Unlike authenticate, this reduces the login outcome to an AuthStatus.
     */
    fun authenticateAndRememberAccount(credentials: Credentials): ListenableFuture<AuthStatus>
    fun rememberAccount(credentials: Credentials, loginResult: Login.Result)

    val credentials: Credentials?
    val sipGateServer: String?
}
