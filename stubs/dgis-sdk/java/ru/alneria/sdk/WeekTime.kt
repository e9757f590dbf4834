// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// a time on a day of the week.
package ru.alneria.sdk

data class WeekTime(val weekDay: WeekDay, val time: DayTime)
