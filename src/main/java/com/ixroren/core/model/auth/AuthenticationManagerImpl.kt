/*
 * Logs in through the API client. On success it stores the credentials and gate server in
 * CurrentUserData, passes the TURN servers to the consumer and reinitialises the calls manager.
 * checkCredentials reuses the stored credentials. authenticateAndRememberAccount wraps
 * authenticate and calls rememberAccount on success. API failures clear the stored credentials and
 * are mapped to an AuthStatus. Both properties read and write userData directly, so this class
 * keeps no state of its own.
 */
package com.ixroren.core.model.auth

import com.ixroren.api.http.KekuApiClient
import com.ixroren.api.http.KekuApiException
import com.ixroren.api.http.request.v2rest.Login
import com.ixroren.api.struct.TurnCredentialsWithTtl
import com.ixroren.api.type.AuthStatus
import com.ixroren.api.type.KekuError
import com.ixroren.core.Credentials
import com.ixroren.core.CurrentUserData
import com.ixroren.core.calls.CallsManager
import com.ixroren.infra.logger
import com.ixroren.utils.Futures.recover
import com.ixroren.utils.concurrent.ListenableFuture

class AuthenticationManagerImpl(
        private val userData: CurrentUserData,
        private val apiClient: KekuApiClient,
        private val callsManager: () -> CallsManager,
        private val turnCredentialsConsumer: (List<TurnCredentialsWithTtl>) -> Unit
) : AuthenticationManager {
    override var credentials: Credentials?
        get() = userData.credentials
        set(value) {
            userData.credentials = value
        }

    override var sipGateServer: String?
        get() = userData.sipGateServer
        set(value) {
            userData.sipGateServer = value
        }

    override fun checkCredentials(): ListenableFuture<AuthStatus> {
        return credentials.let {
            // With nothing stored, this completes at once as AuthFailed and makes no API call.
            if (it == null) ListenableFuture.completed(AuthStatus.AuthFailed)
            else authenticateAndRememberAccount(it)
        }
    }

    override fun authenticate(credentials: Credentials): ListenableFuture<Login.Result> {
        return apiClient.execute(Login(credentials))
    }

    override fun authenticateAndRememberAccount(credentials: Credentials): ListenableFuture<AuthStatus> {
        return authenticate(credentials)
                .map {
                    rememberAccount(credentials, it)
                    AuthStatus.AuthSuccess
                }
                .recover { error ->
                    // API errors forget the stored credentials; anything else is passed on
                    when (error) {
                        is KekuApiException -> {
                            log.error("Authorization request - Auth failed!!! ", error)
                            // After this, a later checkCredentials completes as AuthFailed without
                            // calling the API.
                            this.credentials = null
                            when (error.error) {
                                // A blocked account is the only API error reported separately;
                                // every other KekuError becomes AuthFailed.
                                KekuError.AccountIsBlocked -> AuthStatus.UserBlocked
                                else -> AuthStatus.AuthFailed
                            }
                        }
                        else -> throw error
                    }
                }
    }

    override fun rememberAccount(credentials: Credentials, loginResult: Login.Result) {
        this.credentials = credentials
        this.sipGateServer = loginResult.gateServer
        this.turnCredentialsConsumer(loginResult.turnServers)

        // This runs after sipGateServer has been updated and passes it the same new gate server.
        callsManager().reinit(null, loginResult.gateServer)
    }

    private val log by logger()
}
