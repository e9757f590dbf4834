// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// a box of south-west and north-east corners.
package ru.alneria.sdk.coordinates

data class GeoRect(val southWestPoint: GeoPoint, val northEastPoint: GeoPoint)
