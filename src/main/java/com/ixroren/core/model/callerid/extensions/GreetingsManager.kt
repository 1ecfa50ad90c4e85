/*
 * Gives the local file for a greeting's file id through a future.
 */
package com.ixroren.core.model.callerid.extensions

import com.ixroren.api.type.FileId
import com.ixroren.utils.concurrent.ListenableFuture

import java.io.File

interface GreetingsManager {
    fun downloadGreeting(fileId: FileId): ListenableFuture<File>
}
