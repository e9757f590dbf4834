// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// something that releases a resource once.
package ru.alneria.sdk

interface Cleanable {
    fun clean()
}
