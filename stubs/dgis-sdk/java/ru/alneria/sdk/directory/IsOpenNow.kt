// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the work time filter's variant "open now"; every one equals every other.
package ru.alneria.sdk.directory

class IsOpenNow {
    override fun equals(other: Any?): Boolean = other is IsOpenNow

    override fun hashCode(): Int = 0
}
