// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the map, which keeps its camera; nothing is drawn.
package ru.alneria.sdk.map

import ru.alneria.sdk.coordinates.GeoPoint

class Map internal constructor() {
    val camera = Camera(CameraPosition(GeoPoint(0.0, 0.0)))
}
