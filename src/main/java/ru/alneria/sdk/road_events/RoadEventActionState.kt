/*
 * Two-valued state, SET or NOT_SET, each carrying a fixed integer value.
 */
package ru.alneria.sdk.road_events

enum class RoadEventActionState(val value: Int) {
    SET(0),
    NOT_SET(1),
    ;

    companion object
}
