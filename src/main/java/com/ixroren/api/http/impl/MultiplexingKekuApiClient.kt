/*
 * Routes each command by API version: v2rest commands go to the REST client and all others go to
 * the legacy client.
 */
package com.ixroren.api.http.impl

import com.ixroren.api.http.Command
import com.ixroren.api.http.KekuApiClient
import com.ixroren.api.type.FileId
import com.ixroren.utils.concurrent.ListenableFuture
import java.io.File

internal class MultiplexingKekuApiClient(
        private val legacyApiClient: LegacyKekuApiClient,
        private val restApiClient: RestKekuApiClient
) : KekuApiClient {

    /**
     * Greetings always go to the REST client, since the legacy client only returns a failed future
     * for them.
     */
    override fun downloadGreeting(fileId: FileId, target: File): ListenableFuture<File> {
        return restApiClient.downloadGreeting(fileId, target)
    }

    override fun <R> execute(command: Command<R>): ListenableFuture<R> {
        return when (command.apiVersion) {
            ApiVersion.v2rest -> restApiClient.execute(command)
            else -> legacyApiClient.execute(command)
        }
    }

}
