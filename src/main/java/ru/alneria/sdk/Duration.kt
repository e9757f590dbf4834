/*
 * A signed span of time stored as whole milliseconds in value, with arithmetic, comparison, unit
 * readouts and a clock-style text form. Every operator returns a new Duration, and the companion
 * factories convert other units to milliseconds through TimeUnit.
 */
package ru.alneria.sdk

import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

data class Duration(internal val value: Long) : Comparable<Duration> {


    /**
     * Dividing by a Double rounds to the nearest millisecond, so 1001 ms / 2.0 gives 501 ms (500.5
     * rounds up).
     */
    operator fun div(d: Double) = Duration(this.value.div(d).roundToLong())

    operator fun times(d: Double) = Duration(this.value.times(d).roundToLong())

    override operator fun compareTo(other: Duration): Int =
        value.compareTo(other.value)

    /**
     * Integer division truncates toward zero, so 7 ms / 2 gives 3 ms; a divisor of 0 throws
     * ArithmeticException.
     */
    operator fun div(i: Int) = Duration(value / i)

    operator fun times(i: Int) = Duration(value * i)

    /**
     * TimeUnit conversions truncate, so 47 hours reads as 1 day.
     */
    val inDays: Long
        get() = TimeUnit.MILLISECONDS.toDays(value)

    val inHours: Long
        get() = TimeUnit.MILLISECONDS.toHours(value)

    val inMilliseconds: Long
        get() = value

    val inMinutes: Long
        get() = TimeUnit.MILLISECONDS.toMinutes(value)

    val inSeconds: Long
        get() = TimeUnit.MILLISECONDS.toSeconds(value)

    operator fun minus(
        other: Duration
    ): Duration =
        Duration(value = this.value - other.value)

    operator fun plus(other: Duration): Duration = Duration(value = this.value + other.value)

    /**
     * Splits the absolute value into hours, minutes, seconds and leftover milliseconds, so 3723004
     * ms gives "01:02:03.004". Hours are not wrapped at 24, the millisecond part appears only when
     * nonzero, and a negative value gets a leading minus, so -1500 gives "-00:00:01.500".
     */
    override fun toString(): String {
        var sum = java.lang.Math.abs(value)

        val hours = TimeUnit.MILLISECONDS.toHours(sum)
        sum -= TimeUnit.HOURS.toMillis(hours)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(sum)
        sum -= TimeUnit.MINUTES.toMillis(minutes)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(sum)
        sum -= TimeUnit.SECONDS.toMillis(seconds)

        var text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
        if (sum != 0L) {
            text += String.format(".%03d", sum)
        }

        if (value < 0L) {
            text = StringBuilder(text).insert(0, "-").toString()
        }

        return text
    }

    operator fun unaryMinus(): Duration =
        Duration(value = -this.value)

    companion object {
        @JvmStatic
        fun ofDays(days: Long) = Duration(value = TimeUnit.DAYS.toMillis(days))

        @JvmStatic
        fun ofHours(hours: Long) = Duration(value = TimeUnit.HOURS.toMillis(hours))

        @JvmStatic
        fun ofMilliseconds(milliseconds: Long) = Duration(value = milliseconds)

        @JvmStatic
        fun ofMinutes(minutes: Long) = Duration(value = TimeUnit.MINUTES.toMillis(minutes))

        @JvmStatic
        fun ofSeconds(seconds: Long) = Duration(value = TimeUnit.SECONDS.toMillis(seconds))

        @JvmField
        val ZERO = Duration(value = 0L)
    }
}
