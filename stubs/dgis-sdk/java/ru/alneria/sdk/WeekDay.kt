// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the days of the week, Sunday first (the order Calendar.DAY_OF_WEEK counts them in).
package ru.alneria.sdk

enum class WeekDay { SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY }
