/*
 * An instant stored as a Duration measured from the epoch. Comparison and subtraction delegate to
 * that Duration. Factories build instants from counts of days, hours, minutes, seconds or
 * milliseconds, and now reads the current clock.
 */
package ru.alneria.sdk

import java.util.Calendar

data class TimePoint(val timeFromEpoch: Duration) : Comparable<TimePoint> {

    companion object {
        @JvmField
        val EPOCH: TimePoint = TimePoint(Duration.ZERO)

        @JvmField
        val INFINITY: TimePoint = ofEpochMilliseconds(Long.MAX_VALUE)

        @JvmStatic
        fun ofEpochDays(days: Long): TimePoint = TimePoint(days.days)

        @JvmStatic
        fun ofEpochHours(hours: Long): TimePoint = TimePoint(hours.hours)

        @JvmStatic
        fun ofEpochMilliseconds(milliseconds: Long): TimePoint = TimePoint(milliseconds.milliseconds)

        @JvmStatic
        fun ofEpochMinutes(minutes: Long): TimePoint = TimePoint(minutes.minutes)

        @JvmStatic
        fun ofEpochSeconds(seconds: Long): TimePoint = TimePoint(seconds.seconds)

        @JvmStatic
        fun now(): TimePoint = TimePoint(Duration(Calendar.getInstance().getTimeInMillis()))
    }

    private constructor(milliseconds: Long) : this(Duration(milliseconds))

    private val value: Long
        get() = timeFromEpoch.value

    operator fun plus(duration: Duration): TimePoint = TimePoint(timeFromEpoch + duration)

    operator fun minus(duration: Duration): TimePoint = TimePoint(timeFromEpoch - duration)

    /**
     * The difference of two instants is a Duration, so b minus a gives how far b lies after a.
     */
    operator fun minus(other: TimePoint): Duration = timeFromEpoch - other.timeFromEpoch

    /**
     * Ordering follows the stored Duration, so EPOCH sorts before every later instant.
     */
    override fun compareTo(other: TimePoint): Int = timeFromEpoch.compareTo(other.timeFromEpoch)

    override fun toString(): String = "TimePoint($timeFromEpoch)"
}
