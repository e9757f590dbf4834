// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// a longitude in degrees.
package ru.alneria.sdk.coordinates

data class Longitude(val value: Double)
