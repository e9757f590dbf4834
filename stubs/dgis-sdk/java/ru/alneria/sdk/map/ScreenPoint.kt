// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// a point on the map's view, in pixels from its top left corner.
package ru.alneria.sdk.map

data class ScreenPoint(val x: Float = 0f, val y: Float = 0f)
