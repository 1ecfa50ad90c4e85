/*
 * Applies the WARN threshold of MinLogLevelFilter only to events from the listed loggers,
 * answering NEUTRAL for all others so other filters decide.
 */
package com.ixroren.infra.logger

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.filter.Filter
import ch.qos.logback.core.spi.FilterReply

class LoggerNameEventFilter(private val loggers: Set<String>) : MinLogLevelFilter(Level.WARN) {
    override fun filterEvent(event: ILoggingEvent): FilterReply {
        return if (isFilteredLoggingEvent(event)) {
            super.filterEvent(event)
        } else {
            FilterReply.NEUTRAL
        }
    }

    private fun isFilteredLoggingEvent(event: ILoggingEvent): Boolean =
        loggers.any { event.loggerName.startsWith(it) }

    companion object {
        fun forClasses(filteredClasses: Set<Class<*>>): Filter<ILoggingEvent> =
            LoggerNameEventFilter(filteredClasses.asSequence().map { it.name }.toSet())
    }
}
