/*
 * Lanes as bit values 1, 2 and 4; LEFT with RIGHT combines to 5.
 */
package ru.alneria.sdk.road_events

enum class Lane(val value: Int) {
    LEFT(1),
    CENTER(2),
    RIGHT(4);

    companion object;
}
