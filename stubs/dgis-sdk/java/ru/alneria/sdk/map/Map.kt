// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the map, which keeps its camera, its visibility and its font multiplier; nothing is drawn, no object is hit.
package ru.alneria.sdk.map

import ru.alneria.sdk.Future
import ru.alneria.sdk.MutableStatefulChannel
import ru.alneria.sdk.ReadyFuture
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.coordinates.GeoPoint

class Map internal constructor() : AutoCloseable {
    val camera = Camera(CameraPosition(GeoPoint(0.0, 0.0)))
    val interactiveChannel: StatefulChannel<Boolean> = MutableStatefulChannel(true)
    val hideCopyrightChannel: StatefulChannel<Boolean> = MutableStatefulChannel(false)
    val productTypeChannel: StatefulChannel<ProductType> = MutableStatefulChannel(ProductType.DGIS)
    var visibilityState = MapVisibilityState.HIDDEN
        private set
    var fontIconSizeMultiplier = 1f
        private set
    internal var theme = "day"
    private val id = MapId(++lastId)

    fun getId() = id

    fun isValid() = true

    fun setMapVisibilityState(state: MapVisibilityState) {
        visibilityState = state
    }

    fun setSystemFontIconSizeMultiplier(multiplier: Float) {
        fontIconSizeMultiplier = multiplier
    }

    fun getMapObject(point: ScreenPoint, distance: ScreenDistance): Future<RenderedObjectInfo?> = ReadyFuture(null)

    fun getRenderedObjects(point: ScreenPoint, distance: ScreenDistance): Future<List<RenderedObjectInfo>> =
        ReadyFuture(emptyList())

    override fun close() {
    }

    private companion object {
        var lastId = 0
    }
}

/** Another handle of the same map: here the map itself. */
internal fun clone(map: Map): Map = map

data class MapId(val value: Int)

enum class MapVisibilityState { VISIBLE, HIDDEN }

enum class ProductType { DGIS }

data class ScreenDistance(val value: Float)

/** An object drawn under a point of the view; nothing is drawn here, so none is found. */
class RenderedObjectInfo internal constructor(val item: RenderedObject)

class RenderedObject internal constructor(val item: Any?)
