/*
 * Resolves the app's private directories for logs, reports, greeting cache and temporary files,
 * creating each one on request through withMkdirs. It also deletes directory trees depth first.
 */
package com.ixroren.utils

import android.content.Context
import java.io.File

object AppFileDirectories {

  fun getLogsDir(context: Context): File {
    // Unlike the other directories, logs go in an app-private data directory from getDir rather
    // than under cacheDir.
    return context.getDir("logs", Context.MODE_PRIVATE)
        .withMkdirs()
  }

  fun getReportDir(context: Context): File {
    return File(context.cacheDir, "reports")
        .withMkdirs()
  }

  fun getGreetingCacheDir(context: Context): File {
    return File(context.cacheDir, "greetings")
        .withMkdirs()
  }

  fun getTempDir(context: Context): File {
    return File(context.cacheDir, ".temp")
        .withMkdirs()
  }

  fun deleteRecursively(dir: File) {
    if (dir.isDirectory) {
      // Children are deleted before their parent because File.delete does not remove a non-empty
      // directory; if listFiles returns null, no children are deleted.
      dir.listFiles()?.apply {
        if (isNotEmpty()) {
          forEach { deleteRecursively(it) }
        }
      }
      dir.delete()
    } else {
      dir.delete()
    }
  }


}

fun File.withMkdirs(): File {
  // The result of mkdirs is ignored, so the same File comes back whether the directory was
  // created, already existed or could not be made.
  mkdirs()
  return this
}
