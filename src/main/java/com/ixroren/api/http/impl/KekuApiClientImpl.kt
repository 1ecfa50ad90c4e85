/*
 * Sends API commands through a backend and turns the JSON replies into typed results. Commands
 * whose version is v2rest go to the backend as they are and parse their own reply. Every other
 * command is first wrapped into an ApiRequest with credentials, device info and a caller id, and
 * that request parses the reply. A parse failure is logged and then rethrown, not swallowed.
 */
package com.ixroren.api.http.impl

import com.ixroren.api.CredentialsProvider
import com.ixroren.api.http.Command
import com.ixroren.api.http.KekuApiClient
import com.ixroren.api.http.KekuApiClientBackend
import com.ixroren.api.http.KekuApiException
import com.ixroren.api.type.FileId
import com.ixroren.core.DeviceInfo
import com.ixroren.infra.createLogger
import com.ixroren.infra.logNonFatalException
import com.ixroren.utils.concurrent.ListenableFuture
import java.io.File
import java.io.IOException

class KekuApiClientImpl(
        private val credentialsProvider: CredentialsProvider,
        private val deviceInfo: DeviceInfo?,
        private val callerIdSupplier: () -> String,
        private val kekuApiClientBackend: KekuApiClientBackend
) : KekuApiClient {

    private val log by lazy { createLogger(KekuApiClientImpl::class.java) }

    override fun downloadGreeting(fileId: FileId, target: File): ListenableFuture<File> {
        // The download address is a fixed string, not a Controller URI, so it does not follow the
        // version base URIs.
        val url = "https://www.voiceapp.example/_api2/greetings/download?file_id=${fileId.raw}&file_format=mp3"
        return ListenableFuture(kekuApiClientBackend.getBinary(url, target))
    }

    /**
     * Only v2rest takes the REST path; every other version, including v2_nojson, goes the legacy
     * way.
     */
    override fun <R> execute(command: Command<R>): ListenableFuture<R> {
        return when (command.apiVersion) {
            ApiVersion.v2rest -> executeApi2RestCommand(command)
            else -> executeLegacyCommand(command)
        }
    }

    private fun <R> executeApi2RestCommand(command: Command<R>): ListenableFuture<R> {
        return ListenableFuture(kekuApiClientBackend.execute(command.controller.uri.toString(), command))
                .map { json ->
                    try {
                        command.parseResult(json)
                    } catch (error: Throwable) {
                        logError(json, error)
                        throw error
                    }
                }
    }

    private fun <R> executeLegacyCommand(command: Command<R>): ListenableFuture<R> {
        // The request is kept because this same object must parse the JSON reply later.
        val request = prepareRequest(command)
        return ListenableFuture(kekuApiClientBackend
                .execute(command.controller.uri.toString(), command.apiVersion, request)
                .map { json ->
                    try {
                        request.parseResult(json)
                    } catch (error: Throwable) {
                        logError(json, error)
                        throw error
                    }
                })
    }

    private fun <R> prepareRequest(command: Command<R>): ApiRequest<R> {
        // Credentials and caller id are read again on every call, so a change shows up on the next
        // command.
        val credentials = credentialsProvider.credentials
        return ApiRequest(ApiCommand(command, credentials, deviceInfo, callerIdSupplier()))
    }

    /**
     * KekuApiException is logged as an API error only, and OutOfMemoryError is not logged at all.
     * Any other failure is reported as a non-fatal IOException that carries the raw JSON, then
     * logged with its cause.
     */
    private fun logError(json: String, failure: Throwable) {
        if (failure is KekuApiException) {
            log.error("Api error: ", failure)
        } else if (failure !is OutOfMemoryError) {
            val message = "Failed to parse json: $json"
            logNonFatalException(IOException(message, failure))
            log.error(message)
            log.error("Parsing error: ", failure)
        }
    }

}
