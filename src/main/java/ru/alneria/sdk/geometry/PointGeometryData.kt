/*
 * Tagged union holding either a GeoPoint (index 0) or a GeoPointWithElevation (index 1) in an
 * untyped value field. Only the two public constructors set the index, and the as-, is- and match
 * members branch on it, so every cast in them matches the stored type.
 */
package ru.alneria.sdk.geometry

/**
 * Data of point geometry
 *
 */
class PointGeometryData private constructor(val value: Any, private val index: Byte) {
    companion object{}
    constructor(geoPoint: ru.alneria.sdk.coordinates.GeoPoint): this(geoPoint, 0)
    constructor(geoPointWithElevation: ru.alneria.sdk.geometry.GeoPointWithElevation): this(geoPointWithElevation, 1)
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is PointGeometryData) {
            return false
        }
        // The index must also match, so a GeoPoint and a GeoPointWithElevation never compare
        // equal.
        return this.index == other.index && this.value == other.value
    }

    val asGeoPoint: ru.alneria.sdk.coordinates.GeoPoint?
        get() = if (this.index.toInt() == 0) this.value as ru.alneria.sdk.coordinates.GeoPoint else null
    val asGeoPointWithElevation: ru.alneria.sdk.geometry.GeoPointWithElevation?
        get() = if (this.index.toInt() == 1) this.value as ru.alneria.sdk.geometry.GeoPointWithElevation else null

    override fun hashCode(): Int {
        // A GeoPoint variant (index 0) whose value hashes to 7 gives 0*31+7 = 7, while the same
        // hash in variant 1 gives 38.
        var result = this.index.toInt()
        result *= 31
        result += this.value.hashCode()
        return result
    }

    val isGeoPoint: Boolean
        get() = this.index.toInt() == 0
    val isGeoPointWithElevation: Boolean
        get() = this.index.toInt() == 1

    fun <T> match(geoPoint : Function1<ru.alneria.sdk.coordinates.GeoPoint, T>, geoPointWithElevation : Function1<ru.alneria.sdk.geometry.GeoPointWithElevation, T>): T {
        // Calls exactly one lambda, chosen by index, and returns its result; the public
        // constructors only ever set index 0 or 1.
        return when(this.index.toInt()) {
            0 -> geoPoint(this.value as ru.alneria.sdk.coordinates.GeoPoint,)
            1 -> geoPointWithElevation(this.value as ru.alneria.sdk.geometry.GeoPointWithElevation,)
            else -> throw java.lang.RuntimeException("Invalid variant index")
         }
    }

    override fun toString(): String {
        return "PointGeometryData(" + this.value + ")"
    }
}
