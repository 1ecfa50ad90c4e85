/*
 * Represents a server timestamp sent as text in the America/New_York zone. Parsing accepts
 * "yyyy-MM-dd HH:mm:ss" with or without ".SSS" millis, and printing always includes the millis.
 * ReadableDateTime is delegated to a DateTime held in that zone, while toDateTime, toLocalDateTime
 * and toUtcTimestamp work in the device default zone. Equality and hashing use only the instant,
 * so two values that name the same moment compare equal.
 */
package com.ixroren.api.type

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDateTime
import org.joda.time.ReadableDateTime
import org.joda.time.ReadableInstant
import org.joda.time.format.DateTimeFormatterBuilder
import org.joda.time.format.ISODateTimeFormat

class KekuDateTime private constructor(private val value: DateTime) : ReadableDateTime by value {

    companion object {

        private val estTimeZone = DateTimeZone.forID("America/New_York")

        /**
         * Shared by both formatters: optional when parsing but required when printing, so a value
         * parsed without millis prints with ".000".
         */
        private val millisFractionFormatter = DateTimeFormatterBuilder()
                .appendLiteral('.')
                .appendMillisOfSecond(3)
                .toFormatter()

        private fun kekuDateTimeFormatterBuilder() = DateTimeFormatterBuilder()
                .appendYear(4, 4)
                .appendLiteral('-')
                .appendMonthOfYear(2)
                .appendLiteral('-')
                .appendDayOfMonth(2)
                .appendLiteral(' ')
                .appendHourOfDay(2)
                .appendLiteral(':')
                .appendMinuteOfHour(2)
                .appendLiteral(':')
                .appendSecondOfMinute(2)

        private val parseFormatter = kekuDateTimeFormatterBuilder()
                .appendOptional(millisFractionFormatter.parser)
                .toFormatter()
                .withZone(estTimeZone)
                .withLocale(Locale.US)

        private val printFormatter = kekuDateTimeFormatterBuilder()
                .append(millisFractionFormatter.printer)
                .toFormatter()
                .withZone(estTimeZone)
                .withLocale(Locale.US)

        @JsonCreator
        @JvmStatic
        fun fromJson(jsonValue: String): KekuDateTime {
            val dateTimeEst = DateTime.parse(jsonValue, parseFormatter)
            return KekuDateTime(dateTimeEst)
        }

        fun now(): KekuDateTime = KekuDateTime(DateTime.now(estTimeZone))

        private fun DateTime.toJson(): String = toString(printFormatter)
    }

    constructor(instant: Long) : this(DateTime(instant, estTimeZone))

    /**
     * Debug form with an explicit offset, which differs from the space-separated JSON form
     * produced by toJsonString.
     */
    override fun toString(): String = ISODateTimeFormat.dateTime().print(value)

    @JsonValue
    fun toJsonString(): String = value.toJson()

    /**
     * Same instant moved to the device zone, so toLocalDateTime gives device wall-clock time, not
     * New York time.
     */
    override fun toDateTime(): DateTime = value.toDateTime(DateTimeZone.getDefault())
    fun toLocalDateTime(): LocalDateTime = toDateTime().toLocalDateTime()
    fun toUtcTimestamp(): Long = toDateTime().millis

    override fun equals(other: Any?): Boolean = when (other) {
        is KekuDateTime -> value.isEqual(other.value)
        is ReadableInstant -> value.isEqual(other)
        else -> false
    }

    /**
     * Hashes the millis to stay consistent with equals, which compares instants regardless of
     * zone.
     */
    override fun hashCode(): Int = value.millis.hashCode()
}
