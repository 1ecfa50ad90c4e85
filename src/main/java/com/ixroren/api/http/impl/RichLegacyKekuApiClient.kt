package com.ixroren.api.http.impl

import com.ixroren.api.CredentialsProvider
import com.ixroren.api.http.Command
import com.ixroren.api.http.KekuApiClientBackend
import com.ixroren.core.DeviceInfo

open class RichLegacyKekuApiClient(
    private val kekuApiClientBackend: KekuApiClientBackend,
    private val credentialsProvider: CredentialsProvider,
    private val deviceInfo: DeviceInfo?,
    private val callerIdSupplier: () -> String
) : LegacyKekuApiClient(kekuApiClientBackend) {

    /**
     * The caller id supplier is invoked once per command, so each request carries the current
     * value rather than one captured at construction.
     */
    override fun <R> prepareCommand(command: Command<R>): ApiCommand<R> {
        // deviceInfo may be null and is passed through as is.
        return ApiCommand(command, credentialsProvider.credentials, deviceInfo, callerIdSupplier.invoke())
    }
}
