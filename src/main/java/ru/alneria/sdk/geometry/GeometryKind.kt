package ru.alneria.sdk.geometry

/**
 * Geometry kinds.
 *
 */
enum class GeometryKind (val value: Int){
    /**
     * Point.
     */
    POINT(0),
    /**
     * Polyline.
     */
    POLYLINE(1),
    /**
     * Polygon.
     */
    POLYGON(2),
    /**
     * Complex geometry.
     */
    COMPLEX(3);
    /**
     * The ordinal values are fixed explicitly and should be kept stable, not reordered.
     */
    companion object{}
}
