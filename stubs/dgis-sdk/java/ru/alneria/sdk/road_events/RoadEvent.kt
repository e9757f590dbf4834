// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// a road event on the map, with what its card shows, its remover when the user added it, its actions and photos.
package ru.alneria.sdk.road_events

import java.util.EnumSet
import ru.alneria.sdk.Future
import ru.alneria.sdk.ReadyFuture
import ru.alneria.sdk.TimePoint

class RoadEvent(
    val name: String,
    val description: String,
    val lanes: EnumSet<Lane>,
    val schedule: Schedule?,
    val timestamp: TimePoint?,
    val author: AuthorInfo,
    val remover: Remover?,
    val availableActions: List<RoadEventAction>,
    private val photoList: List<RoadEventPhoto> = emptyList()
) {
    fun photos(): Future<List<RoadEventPhoto>> = ReadyFuture(photoList)
}

class RoadEventAction(val type: RoadEventActionType) : AutoCloseable {
    override fun close() {}
}
