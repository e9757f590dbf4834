package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.CoordinatesGlobal
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.Latitude
import ru.alneria.sdk.coordinates.Longitude
import ru.alneria.sdk.coordinates.withElevation
import ru.alneria.sdk.map.Meter

/**
 * Returns [GeoPointWithElevation] built from latitude and longitude in degrees.
 */
fun GeoPointWithElevation(
    latitude: Double,
    longitude: Double,
    elevation: Elevation = Elevation(0.0f)
): GeoPointWithElevation =
    GeoPointWithElevation(
        Latitude(latitude),
        Longitude(longitude),
        elevation
)

/**
 * Returns [GeoPointWithElevation] with coordinates taken from [GeoPoint].
 */
fun GeoPointWithElevation(
    point: GeoPoint,
    elevation: Elevation = Elevation(0.0f)
): GeoPointWithElevation =
    GeoPointWithElevation(point.latitude, point.longitude, elevation)

/**
 * Point.
 */
val GeoPointWithElevation.point: GeoPoint
    get() = GeoPoint(latitude, longitude)

/**
 * Determination of direction to another point.
 *
 * Returns bearing, which is angle between the vector specified by `this` and `point`
 * and the meridian.
 *
 * Bearing is counted clockwise so if i.e. point is in the east
 * and this point is in the west, bearing equals 90.
 *
 * @param point point specifying second vector of angle
 * @return bearing as angle to point from this point
 */
fun GeoPointWithElevation.bearing(point: GeoPoint) = CoordinatesGlobal.calculateBearing(this.point, point)

/**
 * Distance to another point.
 *
 * @param point point
 * @return distance to point in meters
 */
fun GeoPointWithElevation.distance(point: GeoPoint) = Meter(CoordinatesGlobal.calculateDistance(this.point, point).toFloat())

/**
 * Calculation of coordinates far from given point on specified azimuth to some distance.
 *
 * @param bearing azimuth to find point
 * @param meter distance to find point
 * @return point at distance on bearing from given point
 */
fun GeoPointWithElevation.move(bearing: Bearing, meter: Meter) = CoordinatesGlobal.move(this.point, bearing, meter.value).withElevation(this.elevation)
