// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// an object of the directory (a place, a building), as search results and suggests carry it.
package ru.alneria.sdk.directory

import ru.alneria.sdk.DgisObjectId
import ru.alneria.sdk.geometry.GeoPointWithElevation

class DirectoryObject(
    val title: String = "",
    val subtitle: String = "",
    val markerPosition: GeoPointWithElevation? = null,
    val id: DgisObjectId? = null
)
