/*
 * Holds optional start and finish times plus a list of weekly recurring intervals.
 */
package ru.alneria.sdk.road_events

import ru.alneria.sdk.TimePoint
import ru.alneria.sdk.WeekTimeInterval

data class Schedule(val startTime: TimePoint?, val finishTime: TimePoint?, val weekTimeIntervals: List<WeekTimeInterval>) {
    companion object
}
