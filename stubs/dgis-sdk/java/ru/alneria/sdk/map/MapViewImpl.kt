// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the views a map view draws the map on, its gestures (which are on, and the centre of rotation and scaling) and its
// copyright line; nothing is drawn.
package ru.alneria.sdk.map

import android.content.Context
import android.view.View
import android.widget.FrameLayout

internal interface MapViewImpl {
    val view: View
    fun attachToMap(provider: MapSurfaceProvider, gestures: MapGestureRecognitionManager)
    fun detachFromMap()
}

internal open class MapSurfaceView(context: Context) : View(context), MapViewImpl {
    override val view: View get() = this
    override fun attachToMap(provider: MapSurfaceProvider, gestures: MapGestureRecognitionManager) {}
    override fun detachFromMap() {}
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
