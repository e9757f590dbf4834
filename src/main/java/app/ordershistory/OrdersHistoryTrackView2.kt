/*
 * Shows a map inside a history screen and rebuilds it on each attach to a window. The inflated
 * layout holds a map container and a touchable layer above it. Touches on that layer are sent back
 * into the container, so the map still gets gestures. The map view exists only while the view is
 * attached: it is created and positioned in onAttachedToWindow, and released and set to null in
 * onDetachedFromWindow.
 */
package app.ordershistory

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import app.format.BearingCalculator
import app.location.MapSettings
import app.map.marker.CreateOrderCorrectedMapSetup
import app.map.model.MapLayer
import base.BaseView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import tellato.VtmSelector

class OrdersHistoryTrackView2(context: Context) : BaseView(context), MapViewTouchableLayer.TouchListener {

    /**
     * Null before attach, after detach, or when map creation returns nothing, so each use is
     * guarded by a null check.
     */
    private var mapView: MapViewBase? = null

    lateinit var mapViewTouchableLayer: MapViewTouchableLayer
    lateinit var mapViewContainer: FrameLayout

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_track_view, this, true)
        bindViews()
        setupTouchableLayer()
    }

    private fun setupTouchableLayer() {
        // Registers this view so that onMapTouch receives the layer's touch events.
        mapViewTouchableLayer.setListener(this)
        mapViewTouchableLayer.mapUserInteractionEnabled = true
        mapViewTouchableLayer.longPressable = false
    }

    private fun createMap() {
        // If createMapView returns null, nothing is added to the container and initMapPosition
        // later returns at its first check.
        mapView = CreateOrderCorrectedMapSetup().createMapView(context, null)?.apply {
            bottomPadding = 0
            setShouldUseCoordinatesCorrection(false)
        }

        mapView?.let {
            addViewToContainer(R.id.map_view_container, it)
        }
    }

    private fun bindViews() {
        mapViewTouchableLayer = findViewById(R.id.map_touchable_layer)
        mapViewContainer = findViewById(R.id.map_view_container)
    }

    /**
     * Returns early without a map or a selected city. For providers other than DOUBLE_GIS_VECTOR,
     * it applies the layer and the saved position, then posts update to run after the current
     * frame. For that provider, only update runs, 250 ms later.
     */
    private fun initMapPosition() {
        if (mapView == null) return
        if (VtmSelector.getInstance().getSelectedCity() == null) return
        if (MapSettings.getInstance().getProvider() != MapSettings.MapProvider.DOUBLE_GIS_VECTOR) {
            val position = MapSettings.getInstance().getPosition()
            mapView!!.setMarkersDisplayingType(MapLayer.ORDERS_HISTORY)
            mapView!!.setMapInitialPosition(position)
            mapView!!.moveCamera(position, false)
            mapView!!.post { mapView?.update() }
        } else {
            mapView!!.postDelayed({
                mapView?.update()
            }, 250)
        }
    }

    // region Lifecycle
    fun update() {}

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        createMap()
        // Runs after createMap because it needs mapView to be set.
        initMapPosition()
    }

    override fun onDetachedFromWindow() {
        mapView?.let {
            it.onPause()
            it.clearMap(true)
            it.onDestroy()
            it.setListener(null)
            mapViewContainer.removeView(it)
        }
        // Clearing the field makes the next attach build a new map rather than reuse this released
        // one.
        mapView = null
        super.onDetachedFromWindow()
    }
    // endregion

    // region MapViewTouchableLayer.TouchListener
    fun onLongTouch(event: MotionEvent) {}

    override fun onMapTouch(event: MotionEvent) {
        // Passes the layer's event on to the container so that the map under the layer pans and
        // zooms.
        mapViewContainer.dispatchTouchEvent(event)
    }

    override fun onTouchFinished(event: MotionEvent) {}
    // endregion
}
