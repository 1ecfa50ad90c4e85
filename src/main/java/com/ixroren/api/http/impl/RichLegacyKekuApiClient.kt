package com.ixroren.api.http.impl

import com.ixroren.api.CredentialsProvider
import com.ixroren.api.http.Command
import com.ixroren.api.http.KekuApiClientBackend
import com.ixroren.core.DeviceInfo

open class RichLegacyKekuApiClient(
    private val backend: KekuApiClientBackend,
    private val credentialsProvider: CredentialsProvider,
    private val userAgent: DeviceInfo?,
    private val callerIdProvider: () -> String?
) : LegacyKekuApiClient(backend) {

    /**
     * The caller id provider is invoked once per command, so each request carries the current
     * value rather than one captured at construction.
     */
    override fun <R> prepareCommand(command: Command<R>): ApiCommand<R> {
        // userAgent (the device info) may be null and is passed through as is.
        return ApiCommand(command, credentialsProvider.credentials, userAgent, callerIdProvider.invoke())
    }
}
