/*
 * Author kinds with integer codes 0 to 3; the empty companion allows companion extensions.
 */
package ru.alneria.sdk.road_events

enum class AuthorType(val value: Int) {
    ANONYMOUS(0),
    DOUBLE_GIS(1),
    USER(2),
    ME(3);

    companion object;
}
