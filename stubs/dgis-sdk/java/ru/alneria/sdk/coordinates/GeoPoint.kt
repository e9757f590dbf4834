// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// a point on the Earth.
package ru.alneria.sdk.coordinates

import ru.alneria.sdk.geometry.Elevation
import ru.alneria.sdk.geometry.GeoPointWithElevation
import ru.alneria.sdk.map.Meter

data class GeoPoint(val latitude: Latitude, val longitude: Longitude) {
    constructor(latitude: Double, longitude: Double) : this(Latitude(latitude), Longitude(longitude))
}

fun GeoPoint.withElevation(elevation: Elevation): GeoPointWithElevation =
    GeoPointWithElevation(latitude, longitude, elevation)

fun GeoPoint.distance(point: GeoPoint): Meter = Meter(CoordinatesGlobal.calculateDistance(this, point).toFloat())
