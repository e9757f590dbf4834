/*
 * Base class for native-backed geometries: the handle goes to NativeObject, and each property
 * getter calls its private external function on every read. Bounds, kind, corner points and
 * intersection are therefore computed from native state rather than from Kotlin fields.
 */
package ru.alneria.sdk.geometry

/**
 * Geometry.
 *
 */
open class Geometry(handle: Long) : ru.alneria.sdk.NativeObject(handle) {
    companion object{}
    private external fun _bounds(): ru.alneria.sdk.coordinates.GeoRect
    val bounds: ru.alneria.sdk.coordinates.GeoRect
        get() {
            return _bounds()
        }
    private external fun _kind(): ru.alneria.sdk.geometry.GeometryKind
    val kind: ru.alneria.sdk.geometry.GeometryKind
        get() {
            return _kind()
        }
    private external fun _maxPoint(): ru.alneria.sdk.coordinates.GeoPoint
    val maxPoint: ru.alneria.sdk.coordinates.GeoPoint
        get() {
            return _maxPoint()
        }
    private external fun _minPoint(): ru.alneria.sdk.coordinates.GeoPoint
    val minPoint: ru.alneria.sdk.coordinates.GeoPoint
        get() {
            return _minPoint()
        }
    external fun intersects(other: ru.alneria.sdk.geometry.Geometry): Boolean
}
