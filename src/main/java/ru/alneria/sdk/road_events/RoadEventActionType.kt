/*
 * Kinds of user reaction to a road event, each mapped to a fixed integer value from 0 to 3.
 */
package ru.alneria.sdk.road_events

enum class RoadEventActionType(val value: Int) {
    /**
     * Like.
     */
    LIKE(0),
    /**
     * Dislike.
     */
    DISLIKE(1),
    /**
     * Confirmation.
     */
    CONFIRMATION(2),
    /**
     * Disprove.
     */
    DISPROOF(3),
    ;

    companion object
}
