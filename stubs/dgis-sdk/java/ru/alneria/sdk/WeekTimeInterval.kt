// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// a weekly interval, from a start to a finish time of the week.
package ru.alneria.sdk

data class WeekTimeInterval(val startTime: WeekTime, val finishTime: WeekTime)
