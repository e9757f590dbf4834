// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// an angle from the meridian, clockwise, in degrees.
package ru.alneria.sdk.coordinates

data class Bearing(val value: Double)
