package ru.alneria.sdk

/**
 * Represents a time of day: hours and minutes.
 *
 * @param hours Hours of the day
 * @param minutes Minutes of the hour
 */
data class DayTime(val hours: Byte, val minutes: Byte) {

    /**
     * An empty companion lets extensions be declared on DayTime itself.
     */
    companion object
}
