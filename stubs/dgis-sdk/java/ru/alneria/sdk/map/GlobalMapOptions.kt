// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the options every map of the SDK shares; none is set.
package ru.alneria.sdk.map

class GlobalMapOptions
