// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the map's camera: its position (zoom kept within the restrictions), the view's size, the padding and the position
// point keep their state, and their channels tell each change; a move ends at once (nothing is drawn: its state goes
// busy and free again), a finger's drag shifts it (busy until the finger lifts), and the
// projection converts the view's pixels to degrees by Web Mercator around the position point; closing drops nothing.
package ru.alneria.sdk.map

import ru.alneria.sdk.Duration
import ru.alneria.sdk.Future
import ru.alneria.sdk.MutableStatefulChannel
import ru.alneria.sdk.ReadyFuture
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.Latitude
import ru.alneria.sdk.coordinates.Longitude
import ru.alneria.sdk.geometry.Geometry
import ru.alneria.sdk.geometry.PolylineGeometry
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

class Camera internal constructor(position: CameraPosition) : AutoCloseable {
    private val _size = MutableStatefulChannel(ScreenSize())
    val sizeChannel: StatefulChannel<ScreenSize> = _size
    val paddingChannel: StatefulChannel<Padding> = MutableStatefulChannel(Padding())
    private val _positionPoint = MutableStatefulChannel(CameraPositionPoint())
    val positionPointChannel: StatefulChannel<CameraPositionPoint> = _positionPoint
    private val _state = MutableStatefulChannel(CameraState.FREE)
    val stateChannel: StatefulChannel<CameraState> = _state

    var zoomRestrictions = CameraZoomRestrictions(Zoom(2f), Zoom(20f))
        set(value) {
            field = value
            position = position
        }

    var position: CameraPosition = position
        set(value) {
            val zoom = min(max(value.zoom.value, zoomRestrictions.minZoom.value), zoomRestrictions.maxZoom.value)
            field = value.copy(zoom = Zoom(zoom))
        }

    val size: ScreenSize get() = sizeChannel.value
    val padding: Padding get() = paddingChannel.value
    var positionPoint: CameraPositionPoint
        get() = positionPointChannel.value
        set(value) {
            _positionPoint.value = value
        }

    val projection = Projection(this)

    fun setSize(size: ScreenSize) {
        _size.value = size
    }

    /** Moves the camera; with nothing drawn the move ends at once. */
    fun move(position: CameraPosition, time: Duration, animationType: CameraAnimationType): Future<CameraAnimatedMoveResult> {
        this.position = position
        _state.value = CameraState.BUSY
        _state.value = CameraState.FREE
        return ReadyFuture(CameraAnimatedMoveResult.FINISHED)
    }

    /** A finger's drag step of (dx, dy) pixels: the camera's point shifts by them, busy until the finger lifts. */
    internal fun drag(dx: Float, dy: Float) {
        val scale = scale(position.zoom.value)
        val x = mercatorX(position.point.longitude.value) + dx / scale
        val y = mercatorY(position.point.latitude.value) + dy / scale
        position = position.copy(point = GeoPoint(Latitude(latitude(y)), Longitude(longitude(x))))
        _state.value = CameraState.BUSY
    }

    fun processMovementAndStop() {
        _state.value = CameraState.FREE
    }

    override fun close() {
    }

    /** Web Mercator (256 px tiles at zoom 0) around the camera's position, which sits at its position point. */
    internal fun scale(zoom: Float) = TILE_SIZE * 2.0.pow(zoom.toDouble())

    internal fun originX() = size.width * positionPoint.x

    internal fun originY() = size.height * positionPoint.y

    internal companion object {
        const val TILE_SIZE = 256.0
        fun mercatorX(longitude: Double) = (longitude + 180.0) / 360.0
        fun mercatorY(latitude: Double): Double {
            val s = sin(Math.toRadians(max(-85.05112878, min(85.05112878, latitude))))
            return 0.5 - ln((1 + s) / (1 - s)) / (4 * Math.PI)
        }
        fun longitude(x: Double) = x * 360.0 - 180.0
        fun latitude(y: Double) = Math.toDegrees(atan(sinh(Math.PI * (1 - 2 * y))))
    }
}

class Projection internal constructor(private val camera: Camera) {
    fun screenToMap(point: ScreenPoint): GeoPoint? {
        val position = camera.position
        val scale = camera.scale(position.zoom.value)
        val x = Camera.mercatorX(position.point.longitude.value) + (point.x - camera.originX()) / scale
        val y = Camera.mercatorY(position.point.latitude.value) + (point.y - camera.originY()) / scale
        return GeoPoint(Latitude(Camera.latitude(y)), Longitude(Camera.longitude(x)))
    }
}

/**
 * The position that shows the whole geometry inside the view less the screen area's padding: its box's middle at the
 * middle of that area and the largest zoom that fits it.
 */
fun calcPosition(
    camera: Camera,
    geometry: Geometry,
    screenArea: Padding? = null,
    tilt: Tilt? = null,
    bearing: ru.alneria.sdk.coordinates.Bearing? = null
): CameraPosition {
    val points = (geometry as PolylineGeometry).points
    val xs = points.map { Camera.mercatorX(it.longitude.value) }
    val ys = points.map { Camera.mercatorY(it.latitude.value) }
    val pad = screenArea ?: Padding()
    val width = max(1f, camera.size.width - pad.left - pad.right)
    val height = max(1f, camera.size.height - pad.top - pad.bottom)
    val spanX = max(xs.max() - xs.min(), 1e-9)
    val spanY = max(ys.max() - ys.min(), 1e-9)
    val zoom = log2(min(width / spanX, height / spanY) / Camera.TILE_SIZE).toFloat()
    val scale = camera.scale(zoom)
    // the box's middle sits at the area's middle; the camera's point sits at its position point
    val x = (xs.max() + xs.min()) / 2 + (camera.originX() - (pad.left + width / 2)) / scale
    val y = (ys.max() + ys.min()) / 2 + (camera.originY() - (pad.top + height / 2)) / scale
    return CameraPosition(
        GeoPoint(Latitude(Camera.latitude(y)), Longitude(Camera.longitude(x))),
        Zoom(zoom),
        tilt ?: Tilt(0f),
        bearing ?: ru.alneria.sdk.coordinates.Bearing(0.0)
    )
}
