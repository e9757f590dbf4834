/*
 * Shows a map that is built anew on every attach. CreateOrderCorrectedMapSetup creates it, it gets
 * the standard bottom padding and is placed into the map container. Only while OrderProvider
 * reports an active order is it switched to driver-location markers, with geocoding and coordinate
 * correction off, and told the map is ready after a post. A touchable layer forwards its map
 * touches straight to the container. On detach the map is paused, cleared, destroyed, unlinked
 * from its listener, removed and the field nulled, so the next attach builds a fresh one.
 */
package app.ordershistory

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import app.map.marker.CreateOrderCorrectedMapSetup
import app.map.model.MapLayer
import app.order.OrderProvider
import base.BaseView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer

class OrdersHistoryTrackView : BaseView, MapViewTouchableLayer.TouchListener {

    lateinit var mapViewTouchableLayer: MapViewTouchableLayer
    lateinit var mapViewContainer: FrameLayout
    
    /**
     * Non-null only between attach and detach.
     */
    private var mapView: MapViewBase? = null

    constructor(context: Context) : super(context) {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_track_view, this, true)

        findViews()
    }

    private fun attachMapView() {
        mapView = CreateOrderCorrectedMapSetup().create(getContext(), null)
        mapView?.let {
            val standardMapPadding = TaxophoneApplication.getApp().resources.getDimension(R.dimen.standard_map_padding)
            it.setBottomPadding(standardMapPadding.toInt())
            
            // Correction starts on here and is turned off again in configureMap when an active
            // order exists.
            it.setShouldUseCoordinatesCorrection(true)
        }
        mapView?.let { addViewToContainer(R.id.map_view_container, it) }
    }

    private fun findViews() {
        mapViewTouchableLayer = findViewById(R.id.map_touchable_layer)
        mapViewContainer = findViewById(R.id.map_view_container)
        mapViewTouchableLayer.setListener(this)
        mapViewTouchableLayer.mapUserInteractionEnabled = true
    }

    fun onReady() {}

    private fun configureMap() {
        // Local copy so the mutable property can be smart-cast after the null check.
        val mapView = this.mapView

        // Without an active order the map keeps its creation settings and onMapReady is never
        // called.
        if (mapView != null && OrderProvider.getInstance().getActiveOrder() != null) {
            
            mapView.setShouldUseCoordinatesCorrection(false)
            mapView.setMarkersDisplayingType(MapLayer.DRIVER_LOCATION)
            mapView.setCanGeocodeFromCurrentPosition(false)
            mapView.setCanGeocodeFromMapPosition(false)
            // Posting defers onReady until the view has been laid out; the call rereads the field
            // and is skipped if a detach has cleared it before it runs.
            mapView.post {
                this.mapView?.onMapReady()
            }
        }
    }

    override fun onTouchIntercepted(event: MotionEvent?) {}
    /**
     * Touches the layer reports for the map are passed unchanged to the container holding the map
     * view.
     */
    override fun onMapTouch(event: MotionEvent?) {
        // Forward touch to map
        mapViewContainer.dispatchTouchEvent(event)
    }
    override fun onTouchFinished(event: MotionEvent?) {}

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        
        attachMapView()
        configureMap()
    }

    override fun onDetachedFromWindow() {
        mapView?.let {
            it.pauseUpdates()
            it.clearMap(true)
            it.onPause()
            it.onDestroy()
            it.setListener(null)
            mapViewContainer.removeView(it)
        }
        // Clearing the field makes a still-pending posted onMapReady do nothing, and lets the next
        // attach create a new map.
        mapView = null

        super.onDetachedFromWindow()
    }
}
