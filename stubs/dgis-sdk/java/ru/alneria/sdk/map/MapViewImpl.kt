// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the views a map view draws the map on, its gestures and its copyright line; nothing is drawn.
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

class GestureManager internal constructor()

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
