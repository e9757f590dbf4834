// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// adds a road event of the given type through the manager, with the lanes where the type takes them.
package ru.alneria.sdk.road_events

import java.util.EnumSet
import ru.alneria.sdk.Future
import ru.alneria.sdk.coordinates.GeoPoint

internal fun sendEvent(manager: RoadEventManager, type: RoadEventType, point: GeoPoint, lanes: EnumSet<Lane>,
                       description: String): Future<AddEventResult> = when (type) {
    RoadEventType.ACCIDENT -> manager.createAccident(point, lanes, description)
    RoadEventType.ROAD_WORKS -> manager.createRoadWorks(point, lanes, description)
    RoadEventType.CAMERA -> manager.createCamera(point, description)
    RoadEventType.COMMENT -> manager.createComment(point, description)
    RoadEventType.ROAD_RESTRICTION -> manager.createRoadRestriction(point, description)
    RoadEventType.OTHER -> manager.createOther(point, lanes, description)
}
