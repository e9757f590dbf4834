// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// where the camera's position sits in the padded view, as fractions of its width and height.
package ru.alneria.sdk.map

data class CameraPositionPoint(val x: Float = 0.5f, val y: Float = 0.5f)
