/*
 * Sends every command along the legacy path of the backend: the command is wrapped in an
 * ApiRequest, sent with its controller URI and API version, and that request parses the JSON
 * reply. It adds no credentials or device details itself; subclasses can supply them by overriding
 * the open hooks. Greeting download returns an already failed future.
 */
package com.ixroren.api.http.impl

import com.ixroren.api.http.Command
import com.ixroren.api.http.KekuApiClient
import com.ixroren.api.http.KekuApiClientBackend
import com.ixroren.api.http.KekuApiException
import com.ixroren.api.type.FileId
import com.ixroren.infra.createLogger
import com.ixroren.infra.logNonFatalException
import com.ixroren.utils.Futures.failedFuture
import com.ixroren.utils.concurrent.ListenableFuture
import java.io.File
import java.io.IOException

open class LegacyKekuApiClient(
        private val kekuApiClientBackend: KekuApiClientBackend
) : KekuApiClient {

    private val log by lazy { createLogger(LegacyKekuApiClient::class.java) }

    override fun downloadGreeting(fileId: FileId, target: File): ListenableFuture<File> {
        return failedFuture(UnsupportedOperationException())
    }

    /**
     * No routing by version here, so even a v2rest command is sent in the legacy form.
     */
    override fun <R> execute(command: Command<R>): ListenableFuture<R> {
        return executeLegacyCommand(command)
    }

    private fun <R> executeLegacyCommand(command: Command<R>): ListenableFuture<R> {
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

    /**
     * prepareRequest wraps whatever prepareCommand returns, so overriding prepareCommand alone
     * changes the command inside every request.
     */
    open fun <R> prepareRequest(command: Command<R>): ApiRequest<R> {
        return ApiRequest(prepareCommand(command))
    }

    open fun <R> prepareCommand(command: Command<R>): ApiCommand<R> {
        return ApiCommand(command)
    }

    /**
     * Same split as in KekuApiClientImpl: API errors are logged, OutOfMemoryError is skipped, and
     * anything else is reported with the raw JSON.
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
