/*
 * Merges several logback filters into one reply, where any DENY beats any ACCEPT and ACCEPT beats
 * NEUTRAL.
 */
package com.ixroren.infra.logger

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.filter.Filter
import ch.qos.logback.core.spi.FilterReply
import com.ixroren.utils.Ordering
import com.ixroren.utils.or

class CombinedFilter(private val filters: Iterable<Filter<ILoggingEvent>>) : BasicFilter() {
    override fun filterEvent(event: ILoggingEvent): FilterReply {
        // Each filter is asked, the replies are ranked by replyOrdering and the first one wins;
        // with no filters, firstOrNull gives null and NEUTRAL is returned. Example: ACCEPT,
        // NEUTRAL and DENY yield DENY.
        return filters.asSequence()
            .map { it.decide(event) }
            .distinct()
            .sortedWith(replyOrdering)
            .firstOrNull()
            .or(FilterReply.NEUTRAL)
    }

    private val replyOrdering = Ordering.explicit(
        FilterReply.DENY,
        FilterReply.ACCEPT,
        FilterReply.NEUTRAL
    )

    companion object {
        fun of(first: Filter<ILoggingEvent>, vararg rest: Filter<ILoggingEvent>) =
            CombinedFilter(setOf(first, *rest))
    }
}
