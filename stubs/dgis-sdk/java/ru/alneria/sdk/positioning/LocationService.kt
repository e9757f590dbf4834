// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// gives the device's last known location.
package ru.alneria.sdk.positioning

import android.location.Location

interface LocationService {
    val lastLocation: Location?
}
