// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the map's objects (markers, polylines, circles, polygons) with their options, and the manager that puts them on a
// map: each keeps its state (place, icon, colour, width, radius, z-index, visibility, user data) and the manager keeps
// the objects it holds; nothing is drawn.
package ru.alneria.sdk.map

import android.graphics.Bitmap
import ru.alneria.sdk.Context
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.geometry.GeoPointWithElevation

data class ZIndex(val value: Int)

data class Opacity(val value: Float)

data class LogicalPixel(val value: Float)

data class Anchor(val x: Float = 0.5f, val y: Float = 0.5f)

/** An icon made from a bitmap. */
class Image internal constructor(val bitmap: Bitmap)

fun imageFromBitmap(context: Context, bitmap: Bitmap): Image = Image(bitmap)

open class MapObject internal constructor(var userData: Any?)

open class SimpleMapObject internal constructor(var zIndex: ZIndex, var isVisible: Boolean, userData: Any?) : MapObject(userData) {
    /** The native object stays valid while it is held (removing it from a map does not release it). */
    val isValid = true
}

class MarkerOptions(
    val position: GeoPointWithElevation,
    val icon: Image? = null,
    val anchor: Anchor = Anchor(),
    val draggable: Boolean = false,
    val userData: Any? = null,
    val zIndex: ZIndex = ZIndex(0)
)

class Marker(options: MarkerOptions) : SimpleMapObject(options.zIndex, true, options.userData) {
    var position: GeoPointWithElevation = options.position
    var icon: Image? = options.icon
    var iconOpacity: Opacity = Opacity(1f)
    val anchor: Anchor = options.anchor
}

class PolylineOptions(
    val points: List<GeoPoint>,
    val width: LogicalPixel = LogicalPixel(1f),
    val color: Color = Color(0xFF000000.toInt()),
    val zIndex: ZIndex = ZIndex(0)
)

class Polyline(options: PolylineOptions) : SimpleMapObject(options.zIndex, true, null) {
    var points: List<GeoPoint> = options.points
    var width: LogicalPixel = options.width
    var color: Color = options.color
}

class CircleOptions(
    val position: GeoPoint,
    val radius: Meter,
    val color: Color = Color(0xFF000000.toInt()),
    val zIndex: ZIndex = ZIndex(0)
)

class Circle(options: CircleOptions) : SimpleMapObject(options.zIndex, true, null) {
    var position: GeoPoint = options.position
    var radius: Meter = options.radius
    var color: Color = options.color
}

class PolygonOptions(
    val contours: List<List<GeoPoint>>,
    val color: Color = Color(0xFF000000.toInt()),
    val strokeWidth: LogicalPixel = LogicalPixel(0f),
    val strokeColor: Color = Color(0xFF000000.toInt()),
    val visible: Boolean = true,
    val userData: Any? = null,
    val zIndex: ZIndex = ZIndex(0)
)

class Polygon(options: PolygonOptions) : SimpleMapObject(options.zIndex, options.visible, options.userData) {
    var contours: List<List<GeoPoint>> = options.contours
    var color: Color = options.color
}

/** Puts objects on a map; it keeps them in the order added. */
class MapObjectManager(val map: Map) {
    val objects = mutableListOf<SimpleMapObject>()

    fun addObject(item: SimpleMapObject) {
        objects.add(item)
    }

    fun removeObject(item: SimpleMapObject) {
        objects.remove(item)
    }

    fun removeAll() {
        objects.clear()
    }
}
