/*
 * Picks the time window of a Schedule to display and turns it into localized text. toTimeIntervals
 * places each weekly interval in the calendar week that contains now, splitting intervals that
 * wrap past the end of the week. getIntervalToShowInCard clips those pairs to the schedule's
 * overall bounds. It then returns the window that contains now, or else the next one to start.
 * toUiString formats that window.
 */
package ru.alneria.sdk.road_events

import android.content.Context
import android.text.format.DateUtils
import java.util.Calendar
import java.util.GregorianCalendar
import ru.zenrenix.taxophone.R
import ru.alneria.sdk.TimePoint
import ru.alneria.sdk.WeekTime
import ru.alneria.sdk.WeekTimeInterval
import ru.alneria.sdk.max
import ru.alneria.sdk.min

private fun Calendar.toTimePoint(): TimePoint = TimePoint.ofEpochMilliseconds(timeInMillis)

/**
 * Calendar's DAY_OF_WEEK values run from 1 to 7, so the ordinal is shifted by one. Seconds and
 * milliseconds are zeroed so that only the hour and minute remain.
 */
private fun WeekTime.toTimePoint(now: TimePoint): TimePoint {
    val time = time
    return now.toCalendar().apply {
        set(Calendar.DAY_OF_WEEK, weekDay.ordinal + 1)
        set(Calendar.HOUR_OF_DAY, time.hours.toInt())
        set(Calendar.MINUTE, time.minutes.toInt())
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.toTimePoint()
}

private fun TimePoint.addWeeks(weeks: Int): TimePoint {
    val cal = toCalendar()
    cal.add(Calendar.WEEK_OF_YEAR, weeks)
    return cal.toTimePoint()
}

private operator fun Pair<TimePoint, TimePoint>.contains(time: TimePoint): Boolean {
    return time <= second && time >= first
}

fun List<WeekTimeInterval>.toTimeIntervals(now: TimePoint): List<Pair<TimePoint, TimePoint>> {
    val result = ArrayList<Pair<TimePoint, TimePoint>>(size + 1)
    for (interval in this) {
        val start = interval.startTime.toTimePoint(now)
        val finish = interval.finishTime.toTimePoint(now)
        // When the start falls later in the week than the finish, the interval wraps, so two pairs
        // are added. The first runs from last week's start to this week's finish, and the second
        // from this week's start to next week's finish.
        when {
            start <= finish -> Pair(start, finish)
            else -> {
                val left = Pair(start.addWeeks(-1), finish)
                result.add(left)
                Pair(start, finish.addWeeks(+1))
            }
        }.run {
            result.add(this)
        }
    }
    return result
}

private fun TimePoint.toCalendar(): Calendar {
    return GregorianCalendar().apply {
        timeInMillis = timeFromEpoch.inMilliseconds
    }
}

private fun intersection(first: Pair<TimePoint, TimePoint>, second: Pair<TimePoint, TimePoint>): Pair<TimePoint, TimePoint>? {
    // Intervals that only touch, where one ends exactly where the other begins, count as not
    // overlapping and give null.
    return if (first.second <= second.first || first.first >= second.second) null
    else Pair(max(first.first, second.first), min(first.second, second.second))
}

fun Schedule.getIntervalToShowInCard(now: TimePoint): Pair<TimePoint, TimePoint>? {
    // If neither bound is set, the result is null even when weekly intervals exist.
    if (startTime == null && finishTime == null) return null
    // Missing bounds become EPOCH or INFINITY, and toUiString checks for these values to choose
    // "from" or "until" wording.
    val start = startTime ?: TimePoint.EPOCH
    val end = finishTime ?: TimePoint.INFINITY
    val interval = Pair(start, end)

    if (weekTimeIntervals.isEmpty()) return interval

    val intervalsIntersections = weekTimeIntervals.toTimeIntervals(now)
        .mapNotNull { intersection(it, interval) }

    val current = intervalsIntersections.find { now in it }
    if (current != null) return current

    // If no window contains now, this returns the earliest one starting at or after now, or null
    // when every window lies in the past.
    return intervalsIntersections.filter { it.first >= now }
        .minByOrNull { it.first }

}

fun Schedule.toUiString(context: Context): String? {
    fun formatTimePoint(timePoint: TimePoint): String = DateUtils.formatDateTime(
        context,
        timePoint.timeFromEpoch.inMilliseconds,
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
    )

    val now = TimePoint.now()
    val interval = getIntervalToShowInCard(now) ?: return null
    val (start, end) = interval
    return when {
        // A window with an INFINITY end is shown as "from start", and one with an EPOCH start as
        // "until end". Any other window is formatted as a date-time range.
        end == TimePoint.INFINITY -> context.getString(R.string.dgis_road_event_from, formatTimePoint(start))
        start == TimePoint.EPOCH -> context.getString(R.string.dgis_road_event_until, formatTimePoint(end))
        else -> DateUtils.formatDateRange(
            context,
            start.timeFromEpoch.inMilliseconds,
            end.timeFromEpoch.inMilliseconds,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
        )
    }
}
