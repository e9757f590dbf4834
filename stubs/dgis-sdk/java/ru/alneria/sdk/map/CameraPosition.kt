// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// where the camera looks.
package ru.alneria.sdk.map

import ru.alneria.sdk.coordinates.GeoPoint

data class CameraPosition(val point: GeoPoint)
