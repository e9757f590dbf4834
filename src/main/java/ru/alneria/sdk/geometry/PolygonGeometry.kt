/*
 * Builds a native polygon from a list of contours, each contour a list of GeoPoints, and contours
 * reads them back from native code on each access.
 */
package ru.alneria.sdk.geometry

/**
 * Polygon geometry.
 *
 */
class PolygonGeometry(handle: Long) : ru.alneria.sdk.geometry.Geometry(handle) {
    companion object {
        @JvmStatic
        private external fun _constructor(contours: List<List<ru.alneria.sdk.coordinates.GeoPoint>>): Long
    }
    constructor(contours: List<List<ru.alneria.sdk.coordinates.GeoPoint>>): this(_constructor(contours))
    private external fun _contours(): List<List<ru.alneria.sdk.coordinates.GeoPoint>>
    val contours: List<List<ru.alneria.sdk.coordinates.GeoPoint>>
        get() {
            return _contours()
        }
}
