/*
 * Configures WebRTC's native logging once per process. Callers assign `sink` and `severity`, then
 * call `setup`, which turns on thread and timestamp tags and routes output according to the chosen
 * sink. A Logcat sink uses `severity`. A directory sink builds a rotating session log there with 5
 * MB size and info level.
 */
package com.ixroren.webrtc

import ch.qos.logback.core.util.FileSize
import com.ixroren.infra.logger
import java.io.File
import org.webrtc.CallSessionFileRotatingLogSink
import org.webrtc.Logging

object WebRtcLoggerConfiguration {

    private val log by logger()

    /**
     * This must be set before `setup` runs. Changes made after a successful setup are never
     * applied.
     */
    var sink: Sink? = null
    var severity: Logging.Severity = Logging.Severity.LS_INFO

    internal fun setup() {
        synchronized(this) {
            return when {
                // early exit
                sink == null || isSetup -> return

                else -> {
                    // The flag is set inside the lock before any configuration happens. Concurrent
                    // or repeated calls therefore return at the early exit and never configure
                    // twice.
                    isSetup = true
                    log.warn("Starting webrtc logger, sink: {}", sink)

                    Logging.enableLogThreads()
                    Logging.enableLogTimeStamps()

                    when (val s = sink!!) {
                        Sink.Logcat -> {
                            Logging.enableLogToDebugOutput(severity)
                        }

                        is Sink.Directory -> {
                            // `FileSize.valueOf("5mb")` parses the size string into bytes, which
                            // is then narrowed to `Int` for the native sink.
                            val rotatingLogger = CallSessionFileRotatingLogSink(
                                s.javaDirectory.absolutePath,
                                FileSize.valueOf("5mb").size.toInt(),
                                Logging.Severity.LS_INFO
                            )
                        }
                    }

                }
            }
        }
    }

    sealed class Sink {
        object Logcat : Sink()
        data class Directory(val javaDirectory: File) : Sink() {
            init {
                // Construction throws `IllegalArgumentException` when the path does not exist or
                // is not a directory.
                require(javaDirectory.isDirectory)
            }
        }
    }

    private var isSetup = false
}
