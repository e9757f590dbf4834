// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the 2GIS online data source; without the native core it only names the SDK context it belongs to.
package ru.alneria.sdk.map

import ru.alneria.sdk.Context

class DgisSource private constructor(val context: Context) : Source {
    companion object {
        @JvmStatic
        fun createDgisSource(context: Context): Source = DgisSource(context)
    }
}
