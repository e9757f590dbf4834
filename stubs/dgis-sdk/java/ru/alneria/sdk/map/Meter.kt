// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// a length in metres.
package ru.alneria.sdk.map

data class Meter(val value: Float)
