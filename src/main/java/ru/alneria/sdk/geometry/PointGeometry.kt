/*
 * Builds a native point geometry from either a plain GeoPoint or one with elevation; each
 * _constructor overload returns the handle that is passed on to Geometry.
 */
package ru.alneria.sdk.geometry

/**
 * Point geometry.
 *
 */
class PointGeometry(handle: Long) : ru.alneria.sdk.geometry.Geometry(handle) {
    companion object {
        @JvmStatic
        private external fun _constructor(point: ru.alneria.sdk.coordinates.GeoPoint): Long
        @JvmStatic
        private external fun _constructor(point: ru.alneria.sdk.geometry.GeoPointWithElevation): Long
    }
    constructor(point: ru.alneria.sdk.coordinates.GeoPoint): this(_constructor(point))
    constructor(point: ru.alneria.sdk.geometry.GeoPointWithElevation): this(_constructor(point))
    private external fun _point(): ru.alneria.sdk.geometry.PointGeometryData
    val point: ru.alneria.sdk.geometry.PointGeometryData
        get() {
            // Returns a PointGeometryData, so callers use match or the is- checks to learn which
            // point type it holds.
            return _point()
        }
}
