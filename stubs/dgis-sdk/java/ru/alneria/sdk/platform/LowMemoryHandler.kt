// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// hands the system's low memory calls to the SDK's core; with no core, registering keeps nothing.
package ru.alneria.sdk.platform

class LowMemoryHandler {
    fun register(context: android.content.Context) {
    }
}
