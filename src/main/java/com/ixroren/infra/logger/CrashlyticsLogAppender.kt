/*
 * Logback appender that formats each event with the encoder's pattern layout and forwards the text
 * to the Crashlytics log; createAndStart attaches it to a logger context under the name
 * Crashlytics and starts it.
 */
package com.ixroren.infra.logger

import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.AppenderBase
import ch.qos.logback.core.Context
import com.crashlytics.android.Crashlytics

internal class CrashlyticsLogAppender(private val encoder: PatternLayoutEncoder) : AppenderBase<ILoggingEvent>() {
    override fun append(event: ILoggingEvent) {
        if (isStarted) {
            Crashlytics.log(encoder.layout.doLayout(event))
        }
    }

    companion object {
        fun createAndStart(loggerContext: Context, encoder: PatternLayoutEncoder) = CrashlyticsLogAppender(encoder)
            .also { appender ->
                appender.context = loggerContext
                appender.name = "Crashlytics"
                appender.start()
            }
    }
}
