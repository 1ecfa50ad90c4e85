/*
 * Base for logback event filters: decide stays NEUTRAL until the filter is started, and only then
 * hands the event to filterEvent.
 */
package com.ixroren.infra.logger

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.filter.Filter
import ch.qos.logback.core.spi.FilterReply

abstract class BasicFilter : Filter<ILoggingEvent>() {
    override fun decide(event: ILoggingEvent): FilterReply {
        return if (isStarted) {
            filterEvent(event)
        } else FilterReply.NEUTRAL
    }

    protected abstract fun filterEvent(event: ILoggingEvent): FilterReply
}
