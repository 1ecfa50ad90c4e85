/*
 * Client entry points that run a Command and return a future of its parsed result, or download a
 * greeting file to a target.
 */
package com.ixroren.api.http

import com.ixroren.api.type.FileId
import com.ixroren.utils.concurrent.ListenableFuture

import java.io.File

interface KekuApiClient {
    fun downloadGreeting(fileId: FileId, target: File): ListenableFuture<File>
    fun <R> execute(command: Command<R>): ListenableFuture<R>
}
