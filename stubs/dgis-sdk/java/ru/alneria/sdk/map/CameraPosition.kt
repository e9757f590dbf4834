// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// where the camera looks, its zoom, tilt and bearing.
package ru.alneria.sdk.map

import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.GeoPoint

data class CameraPosition(
    val point: GeoPoint,
    val zoom: Zoom = Zoom(0f),
    val tilt: Tilt = Tilt(0f),
    val bearing: Bearing = Bearing(0.0)
)

data class Zoom(val value: Float)

data class Tilt(val value: Float)

data class CameraZoomRestrictions(val minZoom: Zoom, val maxZoom: Zoom)

enum class CameraAnimationType { DEFAULT, LINEAR, SHOW_BOTH_POSITIONS }

enum class CameraAnimatedMoveResult { FINISHED, INTERRUPTED }

enum class CameraState { BUSY, FREE, FOLLOW_POSITION, FLY }
