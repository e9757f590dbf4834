// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the views a map view draws the map on (a finger's drag on them shifts the camera while the shift gesture is on), its
// gestures (which are on, and the centre of rotation and scaling) and its copyright line; nothing is drawn.
package ru.alneria.sdk.map

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

internal interface MapViewImpl {
    val view: View
    fun attachToMap(provider: MapSurfaceProvider, gestures: MapGestureRecognitionManager)
    fun detachFromMap()
}

internal open class MapSurfaceView(context: Context) : View(context), MapViewImpl {
    override val view: View get() = this
    private var gestures: MapGestureRecognitionManager? = null
    private var lastX = 0f
    private var lastY = 0f

    override fun attachToMap(provider: MapSurfaceProvider, gestures: MapGestureRecognitionManager) {
        this.gestures = gestures
    }

    override fun detachFromMap() {
        gestures = null
    }

    /** A finger's drag shifts the camera (busy while it moves) while the shift gesture is on; the lift frees it. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val manager = gestures ?: return false
        val camera = manager.map?.camera ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> if (Gesture.SHIFT in manager.gestureManager.enabledGestures) {
                camera.drag(lastX - event.x, lastY - event.y)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> camera.processMovementAndStop()
        }
        lastX = event.x
        lastY = event.y
        return true
    }
}

internal class MapTextureView(context: Context) : MapSurfaceView(context)

internal class DGisCopyrightView(context: Context) : FrameLayout(context) {
    fun setShowApiVersionInCopyrightView(show: Boolean) {}
    fun setInteractive(interactive: Boolean) {}
    fun setHideDgisLogo(hide: Boolean) {}
    fun setProductType(type: ProductType) {}
    fun setUriOpener(opener: (String) -> Unit) {}
}

interface TouchEventsObserver {
    fun onTap(point: ScreenPoint) {}
    fun onDragBegin(data: DragBeginData) {}
    fun onDragMove(point: ScreenPoint) {}
    fun onDragEnd() {}
    fun onLongTouch(point: ScreenPoint) {}
}

class DragBeginData

interface MapGestureRecognitionEngine

enum class Gesture { SHIFT, SCALING, ROTATION, TILT, MULTI_TOUCH_SHIFT }

enum class RotationCenter { EVENT_CENTER, MAP_POSITION }

enum class ScalingCenter { EVENT_CENTER, MAP_POSITION }

data class EventsProcessingSettings(val rotationCenter: RotationCenter, val scalingCenter: ScalingCenter)

/** Which gestures the map answers to, and the centre its rotation and scaling take. */
class GestureManager internal constructor() {
    val enabledGestures: MutableSet<Gesture> = Gesture.values().toMutableSet()
    var positionPointSettings = EventsProcessingSettings(RotationCenter.EVENT_CENTER, ScalingCenter.EVENT_CENTER)
        private set

    fun setSettingsAboutMapPositionPoint(settings: EventsProcessingSettings) {
        positionPointSettings = settings
    }

    fun enableGesture(gesture: Gesture) {
        enabledGestures.add(gesture)
    }

    fun disableGesture(gesture: Gesture) {
        enabledGestures.remove(gesture)
    }
}

internal class MapGestureRecognitionManager {
    val gestureManager = GestureManager()
    var touchEventsObserver: TouchEventsObserver? = null
    var map: Map? = null
        private set

    fun attachToMap(map: Map) {
        this.map = map
    }

    fun detachFromMap() {
        map = null
    }

    fun useCustomGestureRecognitionEngine(engine: MapGestureRecognitionEngine) {}

    fun useDefaultGestureRecognitionEngine() {}
}
