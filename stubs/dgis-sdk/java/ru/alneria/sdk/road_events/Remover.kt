// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// removes a road event or a photo the user added.
package ru.alneria.sdk.road_events

class Remover : AutoCloseable {
    override fun close() {}
}
