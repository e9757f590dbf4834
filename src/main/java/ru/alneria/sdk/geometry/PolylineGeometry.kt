/*
 * Builds a native polyline from an ordered list of GeoPoints, and points reads that list back from
 * native code on each access.
 */
package ru.alneria.sdk.geometry

/**
 * Polyline geometry.
 *
 */
class PolylineGeometry(handle: Long) : ru.alneria.sdk.geometry.Geometry(handle) {
    companion object {
        @JvmStatic
        private external fun _constructor(points: List<ru.alneria.sdk.coordinates.GeoPoint>): Long
    }
    constructor(points: List<ru.alneria.sdk.coordinates.GeoPoint>): this(_constructor(points))
    private external fun _points(): List<ru.alneria.sdk.coordinates.GeoPoint>
    val points: List<ru.alneria.sdk.coordinates.GeoPoint>
        get() {
            return _points()
        }
}
