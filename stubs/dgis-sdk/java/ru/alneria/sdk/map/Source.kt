// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// where a map takes its data from.
package ru.alneria.sdk.map

interface Source
