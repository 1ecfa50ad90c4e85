/*
 * Serves greeting audio from an on-disk cache and downloads it on a miss. The check runs on the
 * disk IO executor. The callable returns a future there, and flatten unwraps it into a single
 * future of the file.
 */
package com.ixroren.core.model.callerid.extensions

import android.content.Context

import com.ixroren.api.http.KekuApiClient
import com.ixroren.api.type.FileId
import com.ixroren.core.Threads
import com.ixroren.utils.AppFileDirectories
import com.ixroren.utils.Futures.flatten
import com.ixroren.utils.concurrent.ListenableFuture

import java.io.File
import java.util.concurrent.Callable

internal class GreetingsManagerImpl(
    context: Context,
    private val apiClient: KekuApiClient
) : GreetingsManager {

    /**
     * Lazy, so the cache directory is first looked up on the first download.
     */
    private val greetingsDir by lazy { AppFileDirectories.getGreetingCacheDir(context) }

    override fun downloadGreeting(fileId: FileId): ListenableFuture<File> {
        return Threads.diskIO.submit(Callable {
            // Each file id maps to a fixed file name. An existing non-empty file is reused, while
            // an empty or absent file is downloaded to that same path.
            val file = File(greetingsDir, "${fileId.raw}.mp3")
            if (file.exists() && file.length() > 0) {
                ListenableFuture.completed(file)
            } else {
                apiClient.downloadGreeting(fileId, file)
            }
        }).flatten()
    }
}
