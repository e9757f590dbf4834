/*
 * Wraps a native geometry built from several child geometries, whose handle goes to the Geometry
 * base class.
 */
package ru.alneria.sdk.geometry

/**
 * Complex geometry.
 *
 */
class ComplexGeometry(handle: Long) : ru.alneria.sdk.geometry.Geometry(handle) {
    companion object {
        @JvmStatic
        private external fun _constructor(geometries: List<ru.alneria.sdk.geometry.Geometry>): Long
    }
    constructor(geometries: List<ru.alneria.sdk.geometry.Geometry>): this(_constructor(geometries))
    private external fun _elements(): List<ru.alneria.sdk.geometry.Geometry>
    val elements: List<ru.alneria.sdk.geometry.Geometry>
        get() {
            // Read from native code through _elements on every access, not stored in a Kotlin
            // field.
            return _elements()
        }
}
