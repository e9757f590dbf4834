// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the app's package name and version, as the SDK's context is told them.
package ru.alneria.sdk

data class VendorAppInfo(val packageName: String, val version: String)
