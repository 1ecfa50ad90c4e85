/*
 * Implements the API client on top of the backend, which does the transport. A download builds its
 * URL from v2_nojson's base and hands it with the target file to getBinary. A command is sent to
 * its controller URI, and the JSON string that comes back is handed to the command's own
 * parseResult inside the future's map. When parsing throws, the error is logged according to its
 * kind and then rethrown.
 */
package com.ixroren.api.http.impl

import com.ixroren.api.http.Command
import com.ixroren.api.http.KekuApiClient
import com.ixroren.api.http.KekuApiClientBackend
import com.ixroren.api.http.KekuApiException
import com.ixroren.api.type.FileId
import com.ixroren.infra.createLogger
import com.ixroren.infra.logNonFatalException
import com.ixroren.utils.concurrent.ListenableFuture
import java.io.File
import java.io.IOException

class RestKekuApiClient(private val kekuApiClientBackend: KekuApiClientBackend) : KekuApiClient {
    /**
     * Created lazily, so a logger is made only when the first error is logged.
     */
    private val log: org.slf4j.Logger by lazy { createLogger(RestKekuApiClient::class.java) }

    override fun downloadGreeting(fileId: FileId, target: File): ListenableFuture<File> {
        // The file id goes into the query string unescaped and the format is fixed to mp3; the
        // future completes with the written target file. The address is
        // https://www.service.example/_api2/greetings/download, below v2_nojson's base, so it
        // follows the server address setting too.
        val url = ApiVersion.v2_nojson.baseUri.resolve("greetings/download?file_id=${fileId.raw}&file_format=mp3")
        return ListenableFuture(kekuApiClientBackend.getBinary(url.toString(), target))
    }

    override fun <R> execute(command: Command<R>): ListenableFuture<R> {
        return executeApi2RestCommand(command)
    }

    private fun <R> executeApi2RestCommand(command: Command<R>): ListenableFuture<R> {
        return ListenableFuture(kekuApiClientBackend
            .execute(command.controller.uri.toString(), command))
            .map { json: String ->
                try {
                    // Anything parseResult throws is logged and then rethrown unchanged, so
                    // logging never swallows the failure.
                    command.parseResult(json)
                } catch (t: Throwable) {
                    logError(json, t)
                    throw t
                }
            }
    }

    private fun logError(json: String, failure: Throwable) {
        // A KekuApiException gets one error line and an OutOfMemoryError logs nothing. Any other
        // throwable is treated as a JSON parse failure.
        when (failure) {
            is KekuApiException -> log.error("Api error: ", failure)
            is OutOfMemoryError -> Unit
            else -> {
                // The raw JSON is put into the message. It is reported as a non-fatal IOException
                // wrapping the cause, then logged apart from the stack trace.
                val message = "Failed to parse json: $json"
                logNonFatalException(IOException(message, failure))
                log.error(message)
                log.error("Parsing error: ", failure)
            }
        }
    }
}
