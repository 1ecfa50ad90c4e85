/*
 * Pairs a length with a TimeUnit, converts it to other units, to a Joda duration or into a thread
 * sleep, and adds Int and Long properties such as 5.seconds that build it. Comparison, equality
 * and hashing all go through toNanos, so 1.second equals 1000.millis and both hash alike, while
 * toString keeps each one's own unit.
 */
package com.ixroren.utils

import java.util.concurrent.TimeUnit

/**
 * A length of time in the given unit; durations compare and equal by their length in nanoseconds.
 */
class Duration(val length: Long, val unit: TimeUnit) : Comparable<Duration> {

    /**
     * Widens an Int length to Long, so Int-based extensions and literals reach the main
     * constructor.
     */
    constructor(length: Int, unit: TimeUnit) : this(length.toLong(), unit)

    /**
     * TimeUnit conversions saturate at Long.MAX_VALUE or MIN_VALUE on overflow, so lengths too
     * large for nanoseconds, such as 200000 and 300000 days, compare and equal as the same.
     */
    fun toNanos() = unit.toNanos(length)

    /**
     * Conversion to a coarser unit truncates, for example 1500.micros gives 1 millisecond.
     */
    fun toMillis() = unit.toMillis(length)

    fun toSeconds() = unit.toSeconds(length)

    override fun compareTo(other: Duration) = toNanos().compareTo(other.toNanos())

    override fun equals(other: Any?) = other is Duration && toNanos() == other.toNanos()

    override fun hashCode() = toNanos().hashCode()

    /**
     * Prints the length in its stored unit without normalising, so 60.seconds prints "60 seconds"
     * even though it equals 1.minute.
     */
    override fun toString() = "$length ${unit.name.lowercase()}"

    companion object {
        /**
         * Equals a zero length in any unit, since equality compares nanoseconds.
         */
        val zero = Duration(0, TimeUnit.MILLISECONDS)
    }
}

/**
 * Goes through milliseconds, so sub-millisecond parts are dropped: 999.micros becomes a zero Joda
 * duration.
 */
fun Duration.toJoda() = org.joda.time.Duration.millis(toMillis())

/**
 * Sleeps for the millisecond count only, so 500.micros sleeps 0 ms; a negative length makes
 * Thread.sleep throw IllegalArgumentException.
 */
@Throws(InterruptedException::class)
fun sleep(duration: Duration) = Thread.sleep(duration.toMillis())

//******* NANOSECONDS
inline val Long.nano get() = Duration(this, TimeUnit.NANOSECONDS)
/**
 * Singular and plural names are aliases that build the same duration.
 */
inline val Long.nanos get() = nano
inline val Long.nanosecond get() = nano
inline val Long.nanoseconds get() = nano
/**
 * Int receivers widen to Long and reuse the Long property.
 */
inline val Int.nano get() = toLong().nano
inline val Int.nanos get() = nano
inline val Int.nanosecond get() = nano
inline val Int.nanoseconds get() = nano

//******* MICROSECONDS
inline val Long.micro get() = Duration(this, TimeUnit.MICROSECONDS)
inline val Long.micros get() = micro
inline val Long.microseconds get() = micro
inline val Long.microsecond get() = micro
inline val Int.micro get() = toLong().micro
inline val Int.micros get() = micro
inline val Int.microseconds get() = micro
inline val Int.microsecond get() = micro

//******* MILLISECONDS
inline val Long.milli get() = Duration(this, TimeUnit.MILLISECONDS)
inline val Long.millis get() = milli
inline val Long.millisecond get() = milli
inline val Long.milliseconds get() = milli
inline val Int.milli get() = toLong().milli
inline val Int.millis get() = milli
inline val Int.millisecond get() = milli
inline val Int.milliseconds get() = milli

//******* SECONDS
inline val Long.second get() = Duration(this, TimeUnit.SECONDS)
inline val Long.seconds get() = second
inline val Int.second get() = toLong().second
inline val Int.seconds get() = second

//******* MINUTES
inline val Long.minute get() = Duration(this, TimeUnit.MINUTES)
inline val Long.minutes get() = minute
inline val Int.minute get() = toLong().minute
inline val Int.minutes get() = minute

//******* HOURS
inline val Long.hour get() = Duration(this, TimeUnit.HOURS)
inline val Long.hours get() = hour
inline val Int.hour get() = toLong().hour
inline val Int.hours get() = hour

//******* DAYS
inline val Long.day get() = Duration(this, TimeUnit.DAYS)
inline val Long.days get() = day
inline val Int.day get() = toLong().day
inline val Int.days get() = day
