/*
 * Accepts events at or above minLevel and denies the rest; with WARN, for example, an ERROR event
 * is accepted and an INFO event is denied.
 */
package com.ixroren.infra.logger

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.spi.FilterReply

open class MinLogLevelFilter(val minLevel: Level) : BasicFilter() {
    override fun filterEvent(event: ILoggingEvent): FilterReply {
        // Level.OFF is always denied
        if (event.level == Level.OFF) return FilterReply.DENY

        return if (event.level.isGreaterOrEqual(minLevel)) FilterReply.ACCEPT else FilterReply.DENY
    }
}
