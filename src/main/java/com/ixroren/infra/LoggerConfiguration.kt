/*
 * Configures logback behind SLF4J in code. setup resets the root logger's context and adds a
 * Crashlytics appender and, in debug builds, a logcat appender. On the given executor it then adds
 * a rolling file appender and picks the WebRTC log sink. Most appenders sit behind an
 * AsyncAppender and share a logger-name filter, and their patterns mask password values. setup
 * must run before logDirectory, logFilePath or createFileAppender, because those read logDir,
 * which only setup assigns.
 */
package com.ixroren.infra

import ch.qos.logback.classic.AsyncAppender
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.android.LogcatAppender
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.Appender
import ch.qos.logback.core.ConsoleAppender
import ch.qos.logback.core.Context
import ch.qos.logback.core.filter.Filter
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy
import com.ixroren.infra.logger.CrashlyticsLogAppender
import com.ixroren.infra.logger.LoggerNameEventFilter
import com.ixroren.infra.logger.MinLogLevelFilter
import com.ixroren.utils.AppFileDirectories
import com.ixroren.utils.withMkdirs
import com.ixroren.webrtc.WebRtcLoggerConfiguration
import java.io.File
import java.util.concurrent.Executor
import org.slf4j.LoggerFactory

object LoggerConfiguration {

    /**
     * Assigned only by setup; logDirectory throws a NullPointerException while it is still null.
     */
    private var logDir: File? = null

    // message pattern with password values masked
    private val noPasswdMsg = "%replace(%replace(%replace(%replace(%msg){'(?i)(\"password\"\\s*:\\s*\")(.+?)\"', '\"password\" : \"************\"'}){'(?i)(password=)(.+?)(,)', 'password=*********'}){'(?i)(pwd: )(.+?)( )', 'pwd: ********* '}){'(?i)(pass: )(.+?)( )', 'pass: ********* '}"

    // message pattern with passwords and text fields masked
    private val textPrivateMsg = "%replace(%replace($noPasswdMsg){'(?i)(\"text\"\\s*:\\s*\")(.+?)(\")', '\"text\" : \"************\"'}){'(?i)(text\\s*=\\s*)(.+?)(,)', 'text=\"************\",'}"

    /**
     * Classes given to the shared logger-name filter that addFilters attaches.
     */
    private val filteredClasses = setOf<Class<*>>(System::class.java)

    /**
     * Debug builds mask only passwords; other builds also mask text fields, so message content
     * stays out of file and Crashlytics output.
     */
    private fun logfilePattern(debug: Boolean) =
            "%date | %-5level | [%thread{}] | %marker | %.36logger{0} - ${if (debug) noPasswdMsg else textPrivateMsg}%xThrowable{full}%n"

    /**
     * Adds an async console appender without resetting the context or setting logDir, so it can
     * run before setup, whose reset then removes this appender.
     */
    fun setupConsoleLog() {
        val logger = LoggerFactory.getLogger("ROOT") as ch.qos.logback.classic.Logger
        val loggerContext = logger.loggerContext
        logger.level = Level.DEBUG
        logger.addAppender(async(loggerContext, false, createConsoleAppender(loggerContext, true)))
    }

    fun setup(androidContext: android.content.Context, isDebug: Boolean, fileConfigExecutor: Executor) {
        val logger = LoggerFactory.getLogger("ROOT") as ch.qos.logback.classic.Logger

        logDir = AppFileDirectories.getLogsDir(androidContext)

        val loggerContext: LoggerContext = logger.loggerContext

        // The reset must come first: it clears appenders and levels from earlier configuration, so
        // anything attached before it would be dropped.
        loggerContext.reset()

        val crashlyticsLogAppender = crashlyticsAppender(loggerContext, isDebug)
        // Besides the shared filters, this appender gets a MinLogLevelFilter set to INFO.
        logger.addAppender(crashlyticsLogAppender.withFilter(MinLogLevelFilter(Level.INFO)))

        // With the root at DEBUG, TRACE events are dropped before reaching any appender.
        logger.level = Level.DEBUG

        if (isDebug) {
            //logcat logs only in debug
            logger.addAppender(async(loggerContext, isDebug, loggerContext.logcatAppender()))
        }

        // File setup runs on the executor, so events logged before this block finishes never reach
        // the log file.
        fileConfigExecutor.execute {
            val fileAppender = async(loggerContext, isDebug, createFileAppender(loggerContext, false))
            logger.addAppender(fileAppender)

            logger.warn("---<<<=== Keku application [ver. {}, build #{}] file logger started ===>>>---", "8.1.0", 810)

            logDirectory()

            // Debug builds send WebRTC output to logcat; otherwise a webrtc subdirectory is
            // created and used only if it really is a directory afterwards.
            if (isDebug) {
                WebRtcLoggerConfiguration.sink = WebRtcLoggerConfiguration.Sink.Logcat
                logger.error("WebRTC logs will be written to logcat")
            } else {
                val webrtcLogfilesDir: File = File(logDirectory(), "webrtc").withMkdirs()
                if (webrtcLogfilesDir.isDirectory) {
                    WebRtcLoggerConfiguration.sink = WebRtcLoggerConfiguration.Sink.Directory(webrtcLogfilesDir)
                    logger.error("WebRTC logs will be written to directory ${webrtcLogfilesDir.absolutePath}")
                } else {
                    logger.error("WebRTC will not write logs to logcat or file.Dir {} exists: {}, isDirectory: {}",
                            webrtcLogfilesDir.absolutePath, webrtcLogfilesDir.exists(), webrtcLogfilesDir.isDirectory)
                }
            }
        }
    }

    fun logDirectory(): File = this.logDir!!

    fun logFilePath(): String =
            "${logDirectory().absolutePath}/keku.0.log"

    /**
     * Writes to logFilePath and rolls by size: at 3MB the active file moves into the numbered
     * window, keku.1 to keku.3 when isDebug is true or keku.1 alone otherwise, so a debug window
     * keeps up to four files of about 3MB each.
     */
    internal fun createFileAppender(loggerContext: Context, isDebug: Boolean): Appender<ILoggingEvent> {
        return RollingFileAppender<ILoggingEvent>().apply appender@{
            context = loggerContext
            isPrudent = false
            isAppend = true
            file = logFilePath()

            rollingPolicy = FixedWindowRollingPolicy().apply {
                // The rolling policy needs its parent appender to learn which active file to
                // rename.
                setParent(this@appender)
                context = loggerContext
                fileNamePattern = "${logDirectory().absolutePath}/keku.%i.log"
                minIndex = 1
                maxIndex = if (isDebug) 3 else 1
                start()
            }

            triggeringPolicy = SizeBasedTriggeringPolicy<ILoggingEvent>()
                    .apply {
                        context = loggerContext
                        setMaxFileSize("3MB")
                        start()
                    }

            setEncoder(loggerContext.patternLayoutEncoder(logfilePattern(isDebug)))
            start()
        }
    }


    private fun crashlyticsAppender(loggerContext: Context, isDebug: Boolean): Appender<ILoggingEvent> {
        val encoder = loggerContext.patternLayoutEncoder(logfilePattern(isDebug))
        return CrashlyticsLogAppender.createAndStart(loggerContext, encoder).addFilters()
    }

    private fun createConsoleAppender(loggerContext: Context, isDebug: Boolean): Appender<ILoggingEvent> {
        return ConsoleAppender<ILoggingEvent>().apply {
            setEncoder(loggerContext.patternLayoutEncoder(logfilePattern(isDebug)))
            start()
        }
    }

    private fun Context.tagEncoder(tag: String): PatternLayoutEncoder =
            patternLayoutEncoder("$tag ")

    /**
     * Wraps baseAppender in an AsyncAppender; with isLogged true no event is discarded when the
     * queue fills, otherwise AsyncAppender's default discarding applies.
     */
    internal fun async(loggerContext: Context, isLogged: Boolean, baseAppender: Appender<ILoggingEvent>): Appender<ILoggingEvent> {
        val wrapper = object : AsyncAppender() {
            override fun isDiscardable(event: ILoggingEvent): Boolean {
                return  !isLogged && super.isDiscardable(event)
            }
        }
        return wrapper
                .apply {
                    context = loggerContext
                    addAppender(baseAppender)
                    start()
                    // Caller data is kept so patterns using %method and %line, like the logcat
                    // one, can still be filled after the event changes threads.
                    isIncludeCallerData = true
                }
                .addFilters()
    }


    private fun Context.logcatAppender(): Appender<ILoggingEvent> {
        return LogcatAppender()
                .apply {
                    val pattern = "[%thread{}]> %marker | %logger{20}.%method{}\\(\\):%line{} - $textPrivateMsg%xThrowable{full}%n{}"
                    context = this@logcatAppender
                    setEncoder(patternLayoutEncoder(pattern))
                    // The fixed package string ends with neither debug nor rc, so tagSuffix adds
                    // nothing to the tag.
                    setTagEncoder(tagEncoder("KEKU${tagSuffix("org.Keku")}"))
                    start()
                }
    }

    /**
     * A name ending in debug gives .β, one ending in rc gives .RC, and any other name gives an
     * empty suffix.
     */
    private fun tagSuffix(packageName: String) = when {
        packageName.endsWith("debug") -> ".β"
        packageName.endsWith("rc") -> ".RC"
        else -> ""
    }

    /**
     * Sets the level of the logback logger named after this class; the cast throws if SLF4J is
     * bound to a different backend.
     */
    fun Class<out Any?>.setLogLevel(level: Level) {
        name.setLogLevelForLogger(level)
    }

    private fun String.setLogLevelForLogger(level: Level) {
        val logger = LoggerFactory.getLogger(this) as ch.qos.logback.classic.Logger
        logger.level = level
    }

    /**
     * Each encoder is started here, because logback appenders need a started encoder.
     */
    private fun Context.patternLayoutEncoder(pattern: String): PatternLayoutEncoder {
        return PatternLayoutEncoder().apply {
            context = this@patternLayoutEncoder
            setPattern(pattern)
            start()
        }
    }

    private fun Appender<ILoggingEvent>.addFilters() =
            this.withFilters(allFilters())

    private fun allFilters(): Iterable<Filter<ILoggingEvent>> = setOf(
            LoggerNameEventFilter.forClasses(filteredClasses))

    /**
     * Each filter is started as it is added, and the same appender is returned for chaining.
     */
    fun Appender<ILoggingEvent>.withFilters(filters: Iterable<Filter<ILoggingEvent>>): Appender<ILoggingEvent> {
        filters.forEach {
            this.addFilter(it)
            it.start()
        }
        return this
    }

    fun Appender<ILoggingEvent>.withFilter(filter: Filter<ILoggingEvent>): Appender<ILoggingEvent> {
        addFilter(filter)
        filter.start()
        return this
    }
}
