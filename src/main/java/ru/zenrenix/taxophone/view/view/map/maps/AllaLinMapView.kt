/*
 * Renders the map view on a vector map SDK. It sets up the SDK and its view, then keeps markers,
 * route polylines, circles and a tint overlay in step with the marker descriptors passed to
 * drawMarkers. Each drawMarkers call first drops stale crew markers and other objects and
 * refreshes the route overlays from the active order. It then sends each descriptor, by its
 * markerType, to a method that adds or updates one kind of object. Added objects are recorded in
 * mapObjects, markersByDescriptor and polylinesByDescriptor, and the change checks read these
 * before deciding to redraw. Crew markers travel along their key-point queues through chained
 * ValueAnimators, routes and tracks can be drawn piece by piece by RxJava intervals that are
 * cancelled on reset and pause, and camera moves are gated by cameraMoveAllowed, which is cleared
 * before a move and set again once it ends.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import app.tracking.CrewTypesCache
import dialogs.ConfirmDialog as AppDialog
import app.geo.distance.GeoUtils
import app.format.BearingCalculator
import app.format.CollectionUtils
import app.format.NumberUtils
import app.format.ScreenUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import app.logging.Logger2
import app.map.model.TimedMarker as MapBusStopDescriptor
import app.map.model.MapLayer
import app.map.model.MapMarkerDescriptor
import app.map.model.RouteMarker as MapRouteDescriptor
import app.map.marker.CrewMarkerFactory as MapMarkers
import app.order.OrderProvider
import app.crew.RoadEventsManager
import routes.RouteManager
import app.location.MapSettings
import ru.alneria.sdk.Context
import ru.alneria.sdk.DGis
import ru.alneria.sdk.Duration
import ru.alneria.sdk.HttpOptions
import ru.alneria.sdk.KeyFromAsset
import ru.alneria.sdk.KeySource
import ru.alneria.sdk.LogLevel
import ru.alneria.sdk.LogOptions
import ru.alneria.sdk.NativeException
import ru.alneria.sdk.PersonalDataCollectionConsent
import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.geometry.GeoPointWithElevation
import ru.alneria.sdk.geometry.PolylineGeometry
import ru.alneria.sdk.map.Anchor
import ru.alneria.sdk.map.CameraAnimationType
import ru.alneria.sdk.map.CameraPosition
import ru.alneria.sdk.map.CameraPositionPoint
import ru.alneria.sdk.map.CameraState
import ru.alneria.sdk.map.CameraZoomRestrictions
import ru.alneria.sdk.map.Circle
import ru.alneria.sdk.map.CircleOptions
import ru.alneria.sdk.map.Color
import ru.alneria.sdk.map.EventsProcessingSettings
import ru.alneria.sdk.map.Gesture
import ru.alneria.sdk.map.GestureManager
import ru.alneria.sdk.map.LogicalPixel
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.MapObject
import ru.alneria.sdk.map.MapObjectManager
import ru.alneria.sdk.map.MapView
import ru.alneria.sdk.map.Marker
import ru.alneria.sdk.map.MarkerOptions
import ru.alneria.sdk.map.Meter
import ru.alneria.sdk.map.Opacity
import ru.alneria.sdk.map.Padding
import ru.alneria.sdk.map.Polygon
import ru.alneria.sdk.map.PolygonOptions
import ru.alneria.sdk.map.Polyline
import ru.alneria.sdk.map.PolylineOptions
import ru.alneria.sdk.map.RotationCenter
import ru.alneria.sdk.map.ScalingCenter
import ru.alneria.sdk.map.ScreenDistance
import ru.alneria.sdk.map.ScreenPoint
import ru.alneria.sdk.map.SimpleMapObject
import ru.alneria.sdk.map.Tilt
import ru.alneria.sdk.map.ZIndex
import ru.alneria.sdk.map.Zoom
import ru.alneria.sdk.map.calcPosition
import ru.alneria.sdk.map.imageFromBitmap
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max

/**
 * Holds the SDK map, its object manager and every object this view adds, and reads and writes
 * base-class state such as cameraMoveAllowed, markersDisplayingType and the current route
 * descriptors. Nothing is drawn until initMapState succeeds and the map callback has set map and
 * mapObjectManager, because every add goes through mapObjectManager?.
 */
class AllaLinMapView(context: android.content.Context) : MapViewBase(context) {
    /**
     * Stays null when initSdk fails; the polyline drawing methods and updateRouteOverlays do
     * nothing while it is null.
     */
    private var mapView: MapView? = null
    /**
     * Assigned only inside the getMapAsync callback, so isMapReady reports false until that
     * callback has run.
     */
    internal var map: Map? = null
    /**
     * Set by a successful initSdk and needed by every imageFromBitmap call, so building a marker
     * icon before that throws UninitializedPropertyAccessException.
     */
    private lateinit var mapContext: Context
    internal var mapObjectManager: MapObjectManager? = null
    /**
     * True once the first ACTION_POINTER_DOWN has been passed to super; further pointer-down
     * events are swallowed until a pointer-up or finger-up clears it.
     */
    private var pointerDown = false
    /**
     * The first moveCamera takes its zoom from MapSettings (or the maximum zoom on the CHAT
     * layer); later calls keep the camera's current zoom.
     */
    private var zoomInitialized = false
    private var gestureManager: GestureManager? = null
    private var stateSubscription: AutoCloseable? = null
    /**
     * True between ACTION_DOWN and ACTION_UP/CANCEL; the camera-state callback skips
     * resetPositionMode while a finger is down.
     */
    private var touching = false
    /**
     * routePolyline pairs with orderRoute, releasePolyline with releaseRoute, sourcePolyline with
     * sourceRoute and trackPolyline with transportRoute. Each draw method runs only while its pair
     * is null, so a line is drawn once and replaced only after the matching clear step nulls both
     * fields.
     */
    private var routePolyline: Polyline? = null
    private var releasePolyline: Polyline? = null
    private var sourcePolyline: Polyline? = null
    private var trackPolyline: Polyline? = null
    /**
     * Full-length background line for an animated track; the animated pieces in trackPolylines are
     * drawn over it, and clearAnimTrack must run before drawAnimTrack will draw a new one.
     */
    private var animTrackPolyline: Polyline? = null
    /**
     * Grows by one for each new crew marker through getCrewZIndex, so later crews sit above
     * earlier ones.
     */
    private var crewZIndexCounter = 0
    /**
     * Created at most once while the overlay is visible and nulled when it is hidden.
     */
    private var overlayPolygon: Polygon? = null

    /**
     * Every object added by the add* methods and updateCrewMarker, keyed by descriptor. The change
     * checks look entries up by markerType, not by key equality.
     */
    private val mapObjects =
        ConcurrentHashMap<MapMarkerDescriptor, SimpleMapObject>()

    /**
     * Reverse index from crew marker to its descriptor, filled only by updateCrewMarker. The
     * animation chain (findKeyPoint, advanceCrewMarker) reads descriptors and key-point queues
     * from here.
     */
    private val markersByDescriptor =
        ConcurrentHashMap<Marker, MapMarkerDescriptor>()

    /**
     * Copy-on-write list, so onCameraIdle can call removeCircle while iterating it; the iterator
     * walks a snapshot and the removal cannot throw ConcurrentModificationException.
     */
    private val circles =
        CopyOnWriteArrayList<Circle>()

    /**
     * Descriptor for each single-piece polyline, kept so removeRegisteredPolyline can drop the
     * entry when that polyline is removed.
     */
    private val polylinesByDescriptor =
        ConcurrentHashMap<MapMarkerDescriptor, SimpleMapObject>()

    /**
     * Short pieces added one per interval tick by handleRouteUpdate while the order route is
     * animating; removed in a batch once the full routePolyline has been drawn.
     */
    internal val routePolylines =
        ArrayList<Polyline>()

    /**
     * Pieces of the looping track animation from animateRouteDrawing; emptied before each new
     * pass.
     */
    internal val trackPolylines =
        ArrayList<Polyline>()

    /**
     * Starts at construction time and is refreshed on every touch event after the event has been
     * handled, so isRecentTouch compares against the previous event.
     */
    private var lastTouchTime: Long = System.currentTimeMillis()

    /**
     * Linear scan that matches on markerType only and skips markers the SDK reports as invalid.
     * When several markers share a type, ConcurrentHashMap iteration order decides which one is
     * returned.
     */
    private fun findMarker(descriptor: MapMarkerDescriptor): Marker? {
        for ((marker, value) in markersByDescriptor) {
            if (value.markerType == descriptor.markerType && marker.isValid) {
                return marker
            }
        }
        return null
    }

    /**
     * Matches on markerType alone, so any registered object of the same type counts. Several
     * change checks use a null result to mean "nothing of this kind is on the map yet".
     */
    private fun findMapObject(descriptor: MapMarkerDescriptor): SimpleMapObject? {
        for (d in mapObjects.keys) {
            if (d.markerType == descriptor.markerType) {
                return mapObjects[d]
            }
        }
        return null
    }

    /**
     * Passes both axes through NumberUtils.round with 5 so that positions differing only in later
     * digits compare equal. A null input comes back as null.
     */
    private fun roundCoordinates(latLng: LatLng?): LatLng? {
        latLng?.let {
            return LatLng(
                NumberUtils.round(it.latitude, 5),
                NumberUtils.round(it.longitude, 5)
            )
        }
        return latLng
    }

    /**
     * Returns the first list entry of type -103 whose rounded position equals the descriptor's
     * rounded position. It returns null for a null descriptor, a null or empty list, or no match.
     * syncMapObjects feeds the result to isSameMarker.
     */
    private fun findCrewAtSameLocation(
        descriptor: MapMarkerDescriptor?,
        list: List<MapMarkerDescriptor?>?
    ): MapMarkerDescriptor? {
        if (descriptor != null && list != null && list.isNotEmpty()) {
            for (item in list) {
                if (item != null) {
                    val id = item.markerType
                    if (id != null && id == -103 && descriptor.position != null && item.position != null) {
                        val a = roundCoordinates(descriptor.position)
                        val b = roundCoordinates(item.position)
                        if (a != null && b != null && a == b) {
                            return item
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Starts the SDK with logging off, the HTTP cache off and data-collection consent denied,
     * reading the key from an asset file. A RuntimeException is logged and turned into false,
     * which makes initMapState show an error dialog and stop.
     */
    private fun initSdk(): Boolean {
        return try {
            val logOptions = LogOptions(LogLevel.OFF)
            val httpOptions = HttpOptions(useCache = false)
            val personalDataConsent =
                PersonalDataCollectionConsent.DENIED
            mapContext =
                DGis.initialize(
                    context.applicationContext,
                    httpOptions,
                    logOptions,
                    keySource = KeySource(
                        KeyFromAsset("dgissdk.key")
                    ),
                    dataCollectConsent =
                        personalDataConsent,
                )
            true
        } catch (ex: RuntimeException) {
            Logger2.getInstance().logException(ex)
            false
        }
    }

    /**
     * Inflates the layout straight into this view (attachToRoot true), so findViewById on this
     * view locates the map. The cast throws if the view with that id is not a MapView.
     */
    private fun createMapView(): MapView {
        LayoutInflater.from(context).inflate(
            R.layout.layout_map_view_allalin,
            this,
            true
        )
        return findViewById<View>(R.id.map_view) as MapView
    }

    /**
     * Reports whether every position with coordinates lies inside the bounds of the screen area
     * above bottomPadding. Null entries and entries without coordinates are skipped. It returns
     * false on the touchable layer, before the view exists, for a null or empty array, or when any
     * corner cannot be projected. drawRouteToPosition uses a true result to skip re-framing the
     * camera.
     */
    private fun areAllPositionsVisible(
        positions: Array<MapGeoPosition?>?
    ): Boolean {
        if (touchableMapLayer) {
            return false
        } else if (mapView != null && positions != null && positions.isNotEmpty()) {
            val topLeftPx =
                ScreenPoint(
                    0.0f, 0.0f
                )
            val topRightPx =
                ScreenPoint(
                    ScreenUtils.screenWidth().toFloat(), 0.0f
                )
            // The bottom corners are raised by bottomPadding so that the strip covered by the
            // bottom panel does not count as visible.
            val bottomLeftPx =
                ScreenPoint(
                    0.0f, (ScreenUtils.screenHeight() - bottomPadding).toFloat()
                )
            val bottomRightPx =
                ScreenPoint(
                    ScreenUtils.screenWidth()
                        .toFloat(), (ScreenUtils.screenHeight() - bottomPadding)
                        .toFloat()
                )
            val topLeftMap =
                map!!.camera.projection
                    .screenToMap(
                        topLeftPx
                    )
            val topRightMap =
                map!!.camera.projection
                    .screenToMap(
                        topRightPx
                    )
            val bottomLeftMap =
                map!!.camera.projection
                    .screenToMap(
                        bottomLeftPx
                    )
            val bottomRightMap =
                map!!.camera.projection
                    .screenToMap(
                        bottomRightPx
                    )
            if (topLeftMap != null && topRightMap != null && bottomLeftMap != null && bottomRightMap != null) {
                val builder =
                    LatLngBounds.Builder()
                builder.include(
                    LatLng(
                        topLeftMap.latitude.value,
                        topLeftMap.longitude.value
                    )
                )
                builder.include(
                    LatLng(
                        topRightMap.latitude.value,
                        topRightMap.longitude.value
                    )
                )
                builder.include(
                    LatLng(
                        bottomLeftMap.latitude.value,
                        bottomLeftMap.longitude.value
                    )
                )
                builder.include(
                    LatLng(
                        bottomRightMap.latitude.value,
                        bottomRightMap.longitude.value
                    )
                )
                // Bounds built from the four projected corners; under tilt or rotation the
                // projected area is not rectangular, and the builder keeps the box that encloses
                // all four.
                val bounds = builder.build()
                for (p in positions) {
                    if (p != null) {
                        if (!p.withCoordinates()) {
                            continue
                        }
                        if (!bounds.contains(
                                p.latLng
                            )
                        ) {
                            return false
                        }
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * Called only for crew markers; a null marker or descriptor is ignored.
     */
    private fun registerMarker(mapMarker: Marker?, descriptor: MapMarkerDescriptor?) {
        if (mapMarker != null && descriptor != null) {
            markersByDescriptor[mapMarker] = descriptor
        }
    }

    /**
     * Kept apart from shouldUpdateAddress although both currently reduce to isPositionChanged;
     * addOrUpdateMarker relies on it for type -101.
     */
    private fun shouldUpdateCrew(descriptor: MapMarkerDescriptor): Boolean {
        return isPositionChanged(
            descriptor
        )
    }

    /**
     * The first registration for an equal key wins; a later call with an equal descriptor leaves
     * the earlier object in place, and the newer object is then not tracked here.
     */
    private fun registerMapObject(descriptor: MapMarkerDescriptor, mapObject: SimpleMapObject) {
        if (!mapObjects.containsKey(
                descriptor
            )
        ) {
            mapObjects[descriptor] = mapObject
        }
    }

    /**
     * Allows a stop when it has a position and either no object of its type exists yet or no
     * registered -108 object sits on the same rounded coordinates. This keeps two stop markers
     * from stacking on one spot.
     */
    private fun canShowBusStop(descriptor: MapMarkerDescriptor): Boolean {
        return if (descriptor.position == null) {
            false
        } else if (findMapObject(
                descriptor
            ) == null
        ) {
            true
        } else {
            for (d in mapObjects.keys) {
                val id = d.markerType
                if (id != null && id == -108 && descriptor.position != null && d.position != null) {
                    val newCoords = roundCoordinates(
                        descriptor.position
                    )
                    val existingCoords = roundCoordinates(
                        d.position
                    )
                    if (existingCoords != null && newCoords != null && existingCoords == newCoords) {
                        return false
                    }
                }
            }
            true
        }
    }

    /**
     * Same first-wins rule as registerMapObject, applied to the polyline index.
     */
    private fun registerPolyline(
        descriptor: MapMarkerDescriptor,
        polyline: SimpleMapObject
    ) {
        if (!polylinesByDescriptor.containsKey(
                descriptor
            )
        ) {
            polylinesByDescriptor[descriptor] = polyline
        }
    }

    /**
     * 500 ms window. On ACTION_UP it decides whether the gesture counts as a tap, and on
     * ACTION_DOWN it suppresses updateRouteMode when the previous event was recent.
     */
    private fun isRecentTouch(): Boolean {
        return System.currentTimeMillis() - lastTouchTime < 500L
    }

    /**
     * Chooses the departure circle's fill alpha from the accent color's brightness: below 127 the
     * alpha is 26, otherwise 45, because 45.5f.toInt() truncates. The result is read later by
     * createCircleOptions.
     */
    private fun updateAccentColor() {
        circleFillColor =
            if (BitmapUtils.getBrightness(
                    ContextCompat.getColor(
                        context,
                        R.color.accent
                    )
                ) < 127
            ) {
                ColorUtils.setAlphaComponent(
                    resources
                        .getColor(R.color.accent), 26.0f.toInt()
                )
            } else {
                ColorUtils.setAlphaComponent(
                    resources
                        .getColor(R.color.accent), 45.5f.toInt()
                )
            }
    }

    /**
     * Used only by addAddressMarker, so an address marker is added again only when its rounded
     * position differs from the registered one.
     */
    private fun shouldUpdateAddress(descriptor: MapMarkerDescriptor): Boolean {
        return isPositionChanged(
            descriptor
        )
    }

    /**
     * Records the zoom before the move in previousZoom, which crossesZoomThreshold compares
     * against. It runs a 500 ms linear move and allows camera moves again when the move's future
     * reports a result.
     */
    private fun animateToPosition(position: CameraPosition) {
        try {
            previousZoom = map!!.camera.position.zoom.value
            map?.camera?.move(
                position,
                Duration.ofMilliseconds(500L),
                CameraAnimationType.LINEAR
            )?.onResult {
                cameraMoveAllowed = true
            }
        } catch (ex: NativeException) {
            Logger2.getInstance().logException(ex)
        }
    }

    /**
     * Returns true when no object of this type is registered. Otherwise, for each registered
     * descriptor of the same type, it returns true on any position difference (exact, not rounded)
     * or on differing tag ids. A null tag on either side stops the scan with false.
     */
    private fun isCrewChanged(descriptor: MapMarkerDescriptor): Boolean {
        if (findMapObject(
                descriptor
            ) == null
        ) {
            return true
        }
        for (d in mapObjects.keys) {
            if (d.markerType != descriptor.markerType) {
                continue
            }
            if (d.position != descriptor.position) {
                return true
            }
            val tagNew = getMarkerTagId(descriptor)
            val tagOld = getMarkerTagId(d)
            if (tagNew == null || tagOld == null) break
            if (tagNew != tagOld) return true
        }
        return false
    }

    /**
     * Removes the animated route pieces but leaves departureRoute as it is; clearRouteState does
     * the same and also nulls departureRoute.
     */
    private fun clearRoutePolylines() {
        for (polyline in routePolylines) {
            if (polyline.isValid) {
                mapObjectManager?.removeObject(polyline)
            }
        }
        routePolylines.clear()
    }

    /**
     * Selects the padding set drawRouteToPosition uses to frame points.
     */
    private fun isHistoryScreen(): Boolean {
        val type = markersDisplayingType
        return type == MapLayer.ORDERS_HISTORY ||
                type == MapLayer.ORDERS_HISTORY_DETAIL
    }

    /**
     * Accepts only latitudes in [-90, 90] and longitudes in [-180, 180], both inclusive, so a
     * fitted camera position outside those ranges is not applied.
     */
    private fun isValidPosition(position: CameraPosition?): Boolean {
        if (position != null) {
            val p = position.point
            val lat = p.latitude.value
            if (lat in -90.0..90.0) {
                val lng = p.longitude.value
                return lng in -180.0..180.0
            }
        }
        return false
    }

    /**
     * The circle starts at 1 m with the fill chosen by updateAccentColor; animateCircleRadius then
     * drives the radius.
     */
    private fun createCircleOptions(point: GeoPoint): CircleOptions {
        return CircleOptions(
            point,
            Meter(1.0f),
            Color(circleFillColor)
        )
    }

    /**
     * Returns true when nothing of this type is registered. Otherwise it compares rounded
     * positions against the first registered descriptor of the same type only. Example: a stored
     * position and a new one that round to the same 5-digit pair give false, so nothing is
     * redrawn.
     */
    private fun isPositionChanged(descriptor: MapMarkerDescriptor): Boolean {
        if (findMapObject(
                descriptor
            ) == null
        ) {
            return true
        }
        for (d in mapObjects.keys) {
            if (d.markerType == descriptor.markerType) {
                val oldCoords =
                    roundCoordinates(
                        d.position
                    )
                val newCoords =
                    roundCoordinates(
                        descriptor.position
                    )
                return oldCoords != newCoords
            }
        }
        return false
    }

    /**
     * Called on a second finger down so that two-finger input does not also pan the map;
     * enableShiftGesture restores panning on finger up.
     */
    private fun disableShiftGesture() {
        gestureManager?.disableGesture(
            Gesture.SHIFT,
        )
    }

    /**
     * Same rule as canShowBusStop, but it checks against registered -103 objects, so two such
     * markers never share rounded coordinates.
     */
    private fun canShowCrew(descriptor: MapMarkerDescriptor): Boolean {
        if (descriptor.position == null) {
            return false
        }
        if (findMapObject(
                descriptor
            ) == null
        ) {
            return true
        }
        for (d in mapObjects.keys) {
            val descriptorId = d.markerType
            if (descriptorId != null && descriptorId == -103 && descriptor.position != null && d.position != null) {
                val newCoords = roundCoordinates(descriptor.position)
                val existingCoords = roundCoordinates(d.position)
                if (existingCoords != null && newCoords != null && existingCoords == newCoords) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Setting orderTrackEnabled back to true lets handleRouteUpdate start a fresh animation once
     * departureRoute is also null.
     */
    private fun cancelRouteSubscription() {
        orderRouteDisposable?.dispose()
        orderRouteDisposable = null
        orderTrackEnabled = true
    }

    /**
     * Exact comparison against the first element with no rounding. Example: [(55.1, 37.2), (55.1,
     * 37.2)] gives false, so drawRoutePolyline skips a route that collapses to one point.
     */
    private fun hasDifferentPositions(positions: Array<MapGeoPosition>?): Boolean {
        if (!positions.isNullOrEmpty()) {
            val first = positions[0]
            for (pos in positions) {
                if (pos.latitude != first.latitude || pos.longitude != first.longitude) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Disposes the looping track animation and sets trackRedrawNeeded so that the next animated
     * -107 descriptor restarts it in dispatchRoute.
     */
    private fun cancelTrackSubscription() {
        animatedRouteDisposable?.dispose()
        animatedRouteDisposable = null
        trackRedrawNeeded = true
    }

    /**
     * Used for types -100 and -101. It renders the marker view to a bitmap, anchors it at (0.5,
     * 0.75) where the other marker kinds use the centre, and places it at z 5. The userData
     * descriptor is what onMapTapped emits when the marker is tapped.
     */
    private fun addPositionMarker(descriptor: MapMarkerDescriptor) {
        if (descriptor.icons != null && descriptor.isVisible) {
            val highlighted = isMarkerHighlighted(
                descriptor
            )
            val markerView = createMarkerView(
                descriptor,
                highlighted
            )
            if (markerView != null) {
                val bitmap = BitmapUtils.fromView(
                    markerView
                )
                val img = imageFromBitmap(
                    mapContext, bitmap
                )
                val geoPoint = GeoPointWithElevation(
                    descriptor.position!!.latitude,
                    descriptor.position!!.longitude
                )
                val anchor = Anchor(0.5f, 0.75f)
                val markerOptions = MarkerOptions(
                    position = geoPoint,
                    icon = img,
                    anchor = anchor,
                    draggable = false,
                    userData = descriptor,
                    zIndex = ZIndex(5)
                )
                val mapMarker = Marker(
                    markerOptions
                )
                mapObjectManager?.addObject(mapMarker)
                registerMapObject(
                    descriptor,
                    mapMarker
                )
            }
        }
    }

    /**
     * Runs only while a non-empty path exists and no bus, delivery or partner crew type is
     * selected; every other case tears the order route down in the tail below. The path is
     * revealed piece by piece, one interval tick per piece, then replaced by a single full
     * polyline.
     */
    private fun handleRouteUpdate(route: MapRouteDescriptor?) {
        val routePositions = route?.path
        if (route != null && routePositions != null && routePositions.isNotEmpty() &&
            !CrewTypesCache.getInstance()
                .isBusesSelected &&
            !CrewTypesCache.getInstance()
                .isDeliverySelected &&
            !CrewTypesCache.getInstance()
                .isPartnerSelected
        ) {
            // A new animation starts only when no route animation is running and no track is held;
            // departureRoute is set right away so later updates with the same route do nothing
            // until it is cleared.
            if (orderTrackEnabled
                && mapView != null && departureRoute == null
            ) {
                departureRoute = route
                // Descriptors without segments go through setBalancedTrack before their points are
                // read.
                if (route.segments == null) {
                    setBalancedTrack(
                        route
                    )
                }
                val points =
                    getRoutePositionsOrNull(
                        route
                    )
                // When isRouteVisibleInBounds accepts the points, they are passed to
                // CollectionUtils.reverse before chunking, which changes the end the reveal
                // animation starts from.
                if (isRouteVisibleInBounds(
                        points
                    )
                ) {
                    CollectionUtils.reverse(
                        points
                    )
                }
                if (points != null && points.size > 1) {
                    val count = points.size
                    // Keeps the number of pieces near 100 for long routes. Example: 250 points
                    // give step 2, so pieces start at 0, 2, …, 248 and each holds up to 3 points,
                    // sharing its last point with the next piece so the line has no gaps.
                    val step = if (count > 100) {
                        1.coerceAtLeast(count / 100)
                    } else {
                        1
                    }
                    // Options are stored at each piece's start index; every other slot stays null.
                    val opts =
                        arrayOfNulls<PolylineOptions>(count *
                                step)
                    for (i in 0 until count step step) {
                        // Java's copyOfRange pads the tail with nulls past the array end
                        val subPoints =
                            Arrays.copyOfRange(points, i, i + step + 1)
                        if (subPoints.isNotEmpty()) {
                            val geoPoints =
                                ArrayList<GeoPoint>()
                            for (point in subPoints) {
                                if (point != null) {
                                    geoPoints.add(
                                        GeoPoint(point.latitude, point.longitude)
                                    )
                                }
                            }
                            // Each piece carries the route's color and width2Gis at z 2.
                            opts[i] =
                                PolylineOptions(
                                    points =
                                        geoPoints,
                                    width =
                                        LogicalPixel(route.width2Gis),
                                    color =
                                        Color(
                                        route.color),
                                    zIndex = ZIndex(2)
                                )
                        }
                    }
                    if (opts.isNotEmpty()) {
                        // Removes the previous full polyline and its index entry before the reveal
                        // starts, so the old and new routes are never shown together.
                        routePolyline?.let {
                            mapObjectManager?.removeObject(it)
                            removeRegisteredPolyline(
                                it
                            )
                        }
                        orderRoute = null
                        routePolyline = null
                        // calculateZoomPadding's result is used as the tick period in
                        // milliseconds; the whole reveal takes about count × rateMs.
                        val rateMs =
                            calculateZoomPadding(
                                points.size, true
                            )
                        val logger = Logger2.getInstance()
                        // The disposable is kept so that cancelRouteSubscription can stop the
                        // reveal midway. take(count) emits indices 0 to count-1, and
                        // onBackpressureDrop discards ticks the main thread cannot keep up with.
                        orderRouteDisposable =
                            Flowable.interval(
                                rateMs,
                                TimeUnit.MILLISECONDS
                            )
                                .take(count.toLong())
                                .map {
                                    it
                                }
                                .onBackpressureDrop()
                                .observeOn(
                                    AndroidSchedulers.mainThread()
                                )
                                .doOnNext { index ->
                                    if (index < count) {
                                        // Ticks that hit a null slot draw nothing. With step 2, a
                                        // new piece appears on every second tick.
                                        opts[index.toInt()]?.let { options ->
                                            val polyline = Polyline(options)
                                            mapObjectManager?.addObject(polyline)
                                            routePolylines.add(polyline)
                                        }
                                    }
                                }
                                .filter {
                                    // Only the last index continues past this point, so the steps
                                    // below run once, after the final piece has been drawn.
                                    it == (count - 1).toLong()
                                }
                                .delay(
                                    1000L,
                                    TimeUnit.MILLISECONDS
                                )
                                .observeOn(
                                    AndroidSchedulers.mainThread()
                                )
                                .doOnNext {
                                    // After a one-second pause, a route whose track positions are
                                    // still missing is balanced again before the final draw.
                                    departureRoute = route
                                    val updatedPoints = getTrackPositions(route)
                                    if (updatedPoints == null || updatedPoints.isEmpty()) {
                                        setBalancedTrack(
                                            route
                                        )
                                    }
                                }
                                .subscribe({
                                    // The full polyline is drawn before the pieces are removed, so
                                    // the route stays visible throughout the swap.
                                    // drawRoutePolyline only draws while routePolyline and
                                    // orderRoute are null, which the reveal start guaranteed.
                                    orderTrackEnabled = true
                                    drawRoutePolyline(route)
                                    clearRoutePolylines()
                                }) { throwable ->
                                    logger.logException(throwable)
                                }
                    } else {
                        // No piece could be built, so departureRoute is released to let a later
                        // update try again.
                        departureRoute = null
                    }
                }
            }
            return
        }
        // Tear-down path for a missing route, an empty path or a selected special crew type. It
        // stops any reveal, removes its pieces, clears departureRoute and removes the full
        // polyline together with its index entry.
        cancelRouteSubscription()
        clearRouteState()
        routePolyline?.let {
            mapObjectManager?.removeObject(it)
            removeRegisteredPolyline(it)
        }
        orderRoute =
            null
        routePolyline =
            null
    }

    /**
     * Calls advanceCrewMarker after delayMs, with the timer on the io scheduler and the call
     * delivered on the main thread. Even a 0 ms delay runs after the caller returns, which
     * updateCrewMarker relies on to register the marker first.
     */
    private fun scheduleMarkerAnimation(mapMarker: Marker?, delayMs: Long) {
        if (mapMarker != null) {
            Completable.timer(
                delayMs,
                TimeUnit.MILLISECONDS
            )
                .subscribeOn(
                    Schedulers.io()
                )
                .observeOn(
                    AndroidSchedulers.mainThread()
                )
                .subscribe(
                    {
                        advanceCrewMarker(
                            mapMarker
                        )
                    }
                ) { throwable ->
                    Logger2.getInstance().logException(throwable)
                }
        }
    }

    /**
     * Ignores null or empty messages.
     */
    internal fun logDebug(message: String?) {
        if (message != null && message.isNotEmpty()) {
            Logger2.getInstance().debug(
                AllaLinMapView::class.java,
                message
            )
        }
    }

    /**
     * Returns false when any argument is null or when the two descriptors disagree on isFree. For
     * a descriptor on a key point, it returns true only if the marker's current position, rounded,
     * matches that descriptor's rounded position, and a non-positive stored latitude or longitude
     * gives false. In every other case it returns true.
     */
    private fun isSameMarkerTarget(
        marker: Marker?,
        existing: MapMarkerDescriptor?,
        incoming: MapMarkerDescriptor?,
    ): Boolean {
        if (marker == null || existing == null || incoming == null) {
            return false
        }
        if (existing.isFree && !incoming.isFree || !existing.isFree && incoming.isFree) {
            return false
        }
        if (existing.isOnKeyPoint) {
            val pos = marker.position
            val currentCoords = LatLng(
                NumberUtils.round(
                    pos.latitude.value, 5
                ),
                NumberUtils.round(
                    pos.longitude.value, 5
                ),
            )
            val descPos = existing.position
            if (descPos == null || descPos.latitude <= 0 || descPos.longitude <= 0) {
                return false
            }
            val descriptorCoords = LatLng(
                NumberUtils.round(existing.position!!.latitude, 5),
                NumberUtils.round(
                    existing.position!!.longitude, 5
                ),
            )
            return descriptorCoords == currentCoords
        }
        return true
    }

    /**
     * Moves the marker only while it is valid and both coordinates are strictly positive; any
     * other coordinates are ignored and the marker stays where it was.
     */
    private fun updateMarkerPosition(marker: Marker?, coords: GeoPointWithElevation?) {
        if (marker != null && marker.isValid && coords != null && coords.latitude.value > 0 && coords.longitude.value > 0) {
            marker.position = coords
        }
    }

    /**
     * True only when previousZoom and the new zoom lie strictly on opposite sides of 14. Example:
     * 13.5 to 14.2 gives true; 14.0 to 15.0 gives false because 14.0 is on neither side.
     */
    internal fun crossesZoomThreshold(zoom: Float): Boolean {
        val lastZoom = previousZoom
        return lastZoom < 14.0f && zoom > 14.0f ||
                lastZoom > 14.0f && zoom < 14.0f
    }

    /**
     * Draws the full track once as a background line at z 2 in getAnimTrackBackgroundColor, so the
     * animated pieces have a path to fill in. It needs at least two track positions and is skipped
     * while animTrackPolyline is set.
     */
    private fun drawAnimTrack(descriptor: MapRouteDescriptor?) {
        if (mapView != null && animTrackPolyline == null && descriptor != null) {
            if (descriptor.segments == null) {
                setBalancedTrack(
                    descriptor
                )
            }
            val positions =
                getTrackPositions(
                    descriptor
                )
            if (positions != null && positions.size > 1) {
                val points =
                    ArrayList<GeoPoint>()
                for (pos in positions) {
                    points.add(
                        GeoPoint(pos.latitude, pos.longitude)
                    )
                }
                val options =
                    PolylineOptions(
                        points =
                            points)
                animTrackPolyline =
                    Polyline(options)
                animTrackPolyline?.color =
                    Color(getAnimTrackBackgroundColor())
                animTrackPolyline?.width =
                    LogicalPixel(descriptor.width2Gis)
                animTrackPolyline?.zIndex = ZIndex(2)
                mapObjectManager?.addObject(animTrackPolyline!!)
                registerPolyline(descriptor, animTrackPolyline!!)
            }
        }
    }

    /**
     * With clearObjects, every object is removed from the manager and both marker registries are
     * emptied; the polyline index is emptied either way. The remaining steps cancel both
     * animations and remove the anim track, route pieces and transport track.
     */
    private fun resetMap(clearObjects: Boolean) {
        if (clearObjects) {
            mapObjectManager?.removeAll()
            mapObjects.clear()
            markersByDescriptor.clear()
        }
        polylinesByDescriptor.clear()
        cancelTrackSubscription()
        cancelTrackSubscription()
        clearAnimTrack()
        cancelRouteSubscription()
        clearRouteState()
        clearTrackState()
    }

    /**
     * Reveals the track piece by piece, using the same chunking as handleRouteUpdate, then waits a
     * second, clears the pieces and calls itself again. The track therefore loops until
     * cancelTrackSubscription disposes the current subscription. It needs at least two points and
     * an existing map view.
     */
    private fun animateRouteDrawing(descriptor: MapRouteDescriptor?) {
        val points =
            getTrackPositions(
                descriptor
            )
        if (descriptor == null || points == null || points.size <= 1 || mapView ==
            null
        ) {
            return
        }
        if (descriptor.segments == null) {
            setBalancedTrack(
                descriptor
            )
        }
        // Stops dispatchRoute from restarting the loop while it is running;
        // cancelTrackSubscription sets the flag again.
        trackRedrawNeeded = false
        val count = points.size
        val step = if (count > 100) {
            max(1, count / 100)
        } else {
            1
        }
        val opts =
            arrayOfNulls<PolylineOptions>(count *
                    step)
        for (i in 0 until count step step) {
            // Java's copyOfRange pads the tail with nulls past the array end
            val subPoints = Arrays.copyOfRange(points, i, i + step + 1)
            if (subPoints.isNotEmpty()) {
                val geoPoints = ArrayList<GeoPoint>()
                for (point in subPoints) {
                    if (point != null) {
                        geoPoints.add(
                            GeoPoint(point.latitude, point.longitude)
                        )
                    }
                }
                opts[i] =
                    PolylineOptions(
                        points =
                            geoPoints,
                        width =
                            LogicalPixel(descriptor.width2Gis),
                        color =
                            Color(descriptor.color),
                        zIndex = ZIndex(2),
                    )
            }
        }
        if (opts.isNotEmpty()) {
            val rateMs =
                calculateZoomPadding(
                    points.size, false
                )
            val logger = Logger2.getInstance()
            // Each pass replaces this field with the newest subscription, so disposing it stops
            // the pass in progress, and no further pass is started.
            animatedRouteDisposable =
                Flowable.interval(
                    rateMs,
                    TimeUnit.MILLISECONDS
                )
                    .take(count.toLong())
                    .map {
                        it
                    }.onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { index ->
                        if (index < count) {
                            opts[index.toInt()]?.let { options ->
                                val polyline = Polyline(options)
                                mapObjectManager?.addObject(polyline)
                                trackPolylines.add(polyline)
                            }
                        }
                    }
                    .filter {
                        it == (count - 1).toLong()
                    }
                    .delay(1000L,
                        TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext {
                        // Runs one second after the last piece of a pass. It clears that pass's
                        // pieces, rebalances the track if its positions are gone, and starts the
                        // next pass.
                        departureRoute = descriptor
                        clearTrackPolylines()
                        val updatedPoints =
                            getTrackPositions(
                                descriptor
                            )
                        if (updatedPoints == null || updatedPoints.isEmpty()) {
                            setBalancedTrack(
                                descriptor
                            )
                        }
                        animateRouteDrawing(descriptor)
                    }
                    .subscribe({}
                    ) { throwable: Throwable ->
                        logger.logException(
                            throwable
                        )
                    }
        }
    }

    /**
     * Also nulls departureRoute, which handleRouteUpdate requires before it will start a new
     * reveal.
     */
    private fun clearRouteState() {
        for (polyline in routePolylines) {
            if (polyline.isValid) {
                mapObjectManager?.removeObject(polyline)
            }
        }
        routePolylines.clear()
        departureRoute =
            null
    }

    /**
     * Removes the background track line and its index entry; drawAnimTrack can draw a new one only
     * after this.
     */
    private fun clearAnimTrack() {
        animTrackPolyline?.let {
            mapObjectManager?.removeObject(it)
            removeRegisteredPolyline(it)
            animTrackPolyline =
                null
        }
    }

    /**
     * Removes the pieces the SDK still reports as valid, then empties the list either way.
     */
    private fun clearTrackPolylines() {
        for (polyline in trackPolylines) {
            if (polyline.isValid) {
                mapObjectManager?.removeObject(polyline)
            }
        }
        trackPolylines.clear()
    }

    /**
     * Hides the circle before removing it, so an update from its still-running animator that
     * arrives afterwards is ignored by applyCircleRadius.
     */
    internal fun removeCircle(circle: Circle?) {
        if (circle != null) {
            circle.isVisible =
                false
            circles.remove(circle)
            mapObjectManager?.removeObject(circle)
        }
    }

    /**
     * Removes valid markers from the manager and from markersByDescriptor; entries in mapObjects
     * are not touched here.
     */
    private fun removeCrewMarkers(markers: ArrayList<Marker>) {
        if (markers.isNotEmpty()) {
            for (marker in markers) {
                if (marker.isValid) {
                    mapObjectManager?.removeObject(marker)
                    markersByDescriptor.remove(marker)
                    logDebug(
                        "removed crew"
                    )
                }
            }
        }
    }

    /**
     * The first call returns 8 (counter 1 plus 7), so crew markers sit above road events (6) and
     * position markers (5). When the sum reaches Int.MAX_VALUE, the counter resets and 7 is
     * returned.
     */
    private fun getCrewZIndex(): Int {
        val value = ++crewZIndexCounter + 7
        if (value < Int.MAX_VALUE) {
            return value
        } else {
            crewZIndexCounter = 0
            return 0 + 7
        }
    }

    /**
     * Without a map this falls back to getCurrentZoom, which returns 0 in that case.
     */
    private fun getMaxZoom(): Float {
        return if (map != null) {
            map!!.camera.zoomRestrictions.maxZoom.value
        } else {
            getCurrentZoom()
        }
    }

    /**
     * Before layout, height is 0, so the screen height minus the status bar is used instead.
     */
    private fun getSafeHeight(): Int {
        return if (height == 0) ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight() else height
    }

    /**
     * Ground distance in metres between two top-row screen points 190 px either side of the
     * horizontal centre, a 380 px span. It returns 0 without a map or when either point cannot be
     * projected. addDepartureCircle uses it as the circle's final radius.
     */
    private fun getScreenWidthInMeters(): Float {
        if (map != null) {
            val halfSpan = 190.0f
            val left =
                ScreenPoint(
                    (ScreenUtils.screenWidth() / 2.0f - halfSpan), 0.0f
                )
            val right =
                ScreenPoint(
                    (ScreenUtils.screenWidth() / 2.0f + halfSpan), 0.0f
                )
            val leftGeo =
                map!!.camera.projection
                    .screenToMap(
                        left
                    )
            val rightGeo =
                map!!.camera.projection
                    .screenToMap(
                        right
                    )
            val results = FloatArray(1)
            if (leftGeo != null && rightGeo != null) {
                Location.distanceBetween(
                    leftGeo.latitude.value,
                    leftGeo.longitude.value,
                    rightGeo.latitude.value,
                    rightGeo.longitude.value,
                    results
                )
                return results[0]
            }
        }
        return 0.0f
    }

    /**
     * Pin top margin as a fraction of the view height. Example: a 600 px margin in an 1800 px view
     * gives about 0.333, which setMapPositionMode uses as the camera position point's y.
     */
    private fun getTopMarginRatio(): Float {
        return getPinViewTopMarginPx().toFloat() / getSafeHeight()
    }

    /**
     * Removes each object that is still valid from the manager, and drops every listed key from
     * mapObjects even when its object was already invalid.
     */
    private fun removeMapObjects(objects: ArrayList<MapMarkerDescriptor>) {
        if (objects.isNotEmpty()) {
            for (descriptor in objects) {
                val mapObject = mapObjects[descriptor]
                if (mapObject != null && mapObject.isValid) {
                    mapObjectManager?.removeObject(mapObject)
                    logDebug("removed simple $descriptor")
                }
                mapObjects.remove(descriptor)
            }
        }
    }

    /**
     * Reverse lookup by value, because callers hold the polyline rather than its descriptor.
     */
    private fun removeRegisteredPolyline(polyline: SimpleMapObject) {
        var targetKey: MapMarkerDescriptor? = null
        for ((key, value) in polylinesByDescriptor.entries) {
            if (value == polyline) {
                targetKey = key
                break
            }
        }
        if (targetKey != null) {
            polylinesByDescriptor.remove(
                targetKey
            )
        }
    }

    /**
     * Adds a type -108 marker only when canShowBusStop allows it, centred, at z 5, with the
     * descriptor as userData so taps on it are reported.
     */
    private fun addBusStopMarker(descriptor: MapBusStopDescriptor?) {
        if (descriptor != null && canShowBusStop(
                descriptor
            ) &&
            descriptor.icons != null && descriptor.isVisible
        ) {
            val highlighted = isMarkerHighlighted(
                descriptor
            )
            val markerView = createMarkerView(
                descriptor,
                highlighted
            )
            if (markerView != null) {
                val bitmap = BitmapUtils.fromView(
                    markerView
                )
                val img = imageFromBitmap(
                    mapContext, bitmap
                )
                val geoPoint = GeoPointWithElevation(
                    descriptor.position!!.latitude,
                    descriptor.position!!.longitude
                )
                val anchor = Anchor(0.5f, 0.5f)
                val markerOptions = MarkerOptions(
                    position = geoPoint,
                    icon = img,
                    anchor = anchor,
                    draggable = false,
                    userData = descriptor,
                    zIndex = ZIndex(5)
                )
                val mapMarker = Marker(
                    markerOptions
                )
                mapObjectManager?.addObject(mapMarker)
                registerMapObject(
                    descriptor,
                    mapMarker
                )
            }
        }
    }

    /**
     * The transport route and its id are reset only when a track polyline exists; with no polyline
     * this does nothing.
     */
    private fun clearTrackState() {
        trackPolyline?.let {
            mapObjectManager?.removeObject(it)
            removeRegisteredPolyline(it)
            trackPolyline =
                null
            transportRoute =
                null
            transportRouteId =
                0L
        }
    }

    /**
     * Handles crew markers, i.e. markerType ≥ 0. An existing marker gets its opacity refreshed and
     * then either continues its key-point animation or jumps to the new position. A missing marker
     * is created at the current key point, or at the descriptor's position when there is none, and
     * its animation chain is started.
     */
    private fun updateCrewMarker(descriptor: MapMarkerDescriptor?) {
        if (descriptor != null && descriptor.icons != null && descriptor.isVisible &&
            descriptor.markerType >= 0
        ) {
            val existingMarker = findMarker(
                descriptor
            )
            if (existingMarker != null) {
                logDebug(
                    "retrieved $descriptor"
                )
                // Dimmed to 0.35 only when the type is hidden and the crew is inactive; otherwise
                // the marker is fully opaque.
                existingMarker.iconOpacity =
                    if (!isTypeVisible(
                            descriptor.markerType
                        ) && !descriptor.isActive
                    ) {
                        Opacity(0.35f)
                    } else {
                        Opacity(1.0f)
                    }
                val descriptorId =
                    descriptor.markerType
                // Type 0 markers do not animate; they are moved straight to the descriptor's
                // position, subject to updateMarkerPosition's positive-coordinate rule.
                if (descriptorId != 0) {
                    updateMarkerDescriptor(
                        existingMarker,
                        descriptor
                    )
                    advanceCrewMarker(
                        existingMarker
                    )
                } else {
                    updateMarkerPosition(
                        existingMarker,
                        GeoPointWithElevation(
                            descriptor.position!!.latitude,
                            descriptor.position!!.longitude
                        )
                    )
                }
            } else if (descriptor.icons != null && descriptor.isVisible) {
                val highlighted = isMarkerHighlighted(
                    descriptor
                )
                val markerView = createMarkerView(
                    descriptor,
                    highlighted
                )
                if (markerView != null) {
                    val bitmap = BitmapUtils.fromView(
                        markerView
                    )
                    val img = imageFromBitmap(
                        mapContext, bitmap
                    )
                    // Starting at the current key point keeps a recreated marker where its
                    // animation had reached instead of snapping it to the latest reported
                    // position.
                    val coords =
                        if (descriptor.currentKeyPoint != null && descriptor.currentKeyPoint
                                .latLng != null
                        ) {
                            descriptor.currentKeyPoint.latLng
                        } else {
                            descriptor.position
                        }
                    val geoPoint = GeoPointWithElevation(
                        coords.latitude,
                        coords.longitude
                    )
                    val anchor = Anchor(0.5f, 0.5f)
                    val crewZIndex = ZIndex(getCrewZIndex())
                    val markerOptions = MarkerOptions(
                        position = geoPoint,
                        icon = img,
                        anchor = anchor,
                        draggable = false,
                        userData = descriptor,
                        zIndex = crewZIndex
                    )
                    val newMarker = Marker(
                        markerOptions
                    )
                    newMarker.iconOpacity = if (!isTypeVisible(descriptor.markerType) && !descriptor.isActive) Opacity(0.35f) else Opacity(1.0f)
                    // The animation is scheduled before registerMarker and addObject, but it runs
                    // only after this method returns, so advanceCrewMarker then finds the marker
                    // in markersByDescriptor.
                    registerMapObject(
                        descriptor,
                        newMarker
                    )
                    logDebug("added $descriptor")
                    scheduleMarkerAnimation(
                        newMarker,
                        0L
                    )
                    registerMarker(
                        newMarker,
                        descriptor
                    )
                    mapObjectManager?.addObject(newMarker)
                }
            }
        }
    }

    /**
     * Called when the camera comes to rest without a finger down. It sends the camera centre, or
     * in pin mode the pin-offset position, to geocodeSubject, stamped with geocodeStartTime. It
     * sends nothing when isCanGeocode is false or the point is outside the service radius.
     */
    private fun resetPositionMode() {
        if (map != null) {
            val position = MapGeoPosition()
            position.latitude = map!!.camera.position.point.latitude.value
            position.longitude = map!!.camera.position.point.longitude.value
            if (pinModeEnabled) {
                // checkMapInit true adds the pin offset to the latitude, the opposite of the
                // camera-placement calls, which subtract it.
                val offsetPosition = offsetPositionForPin(
                    position,
                    map!!.camera.position.zoom.value.toDouble(),
                    true
                )
                if (isCanGeocode()) {
                    val latLng = LatLng(position.latitude, position.longitude)
                    if (GeoUtils.isWithinServiceRadius(latLng.latitude, latLng.longitude)) {
                        geocodeStartTime = System.currentTimeMillis()
                        offsetPosition.geocodeStartTime = geocodeStartTime
                        geocodeSubject.onNext(offsetPosition)
                    }
                }
            } else if (isCanGeocode()) {
                val latLng = LatLng(position.latitude, position.longitude)
                if (GeoUtils.isWithinServiceRadius(latLng.latitude, latLng.longitude)) {
                    geocodeStartTime = System.currentTimeMillis()
                    position.geocodeStartTime = geocodeStartTime
                    geocodeSubject.onNext(position)
                }
            }
        }
    }

    /**
     * Adds a type -102 marker only when its rounded position changed, centred at z 1. It has no
     * userData, so a tap that lands on it as the topmost marker emits nothing.
     */
    private fun addAddressMarker(descriptor: MapMarkerDescriptor?) {
        if (descriptor != null && shouldUpdateAddress(descriptor) && descriptor.icons != null && descriptor.isVisible) {
            val markerView = createMarkerView(
                descriptor,
                isMarkerHighlighted(descriptor)
            )
            if (markerView != null) {
                val bitmap = BitmapUtils.fromView(markerView)
                val img = imageFromBitmap(mapContext, bitmap)
                val geoPoint = GeoPointWithElevation(
                    descriptor.position.latitude,
                    descriptor.position.longitude
                )
                val anchor = Anchor(0.5f, 0.5f)
                val markerOptions = MarkerOptions(
                    position = geoPoint,
                    icon = img,
                    anchor = anchor,
                    draggable = false,
                    zIndex = ZIndex(1)
                )
                val mapMarker = Marker(markerOptions)
                mapObjectManager?.addObject(mapMarker)
                registerMapObject(descriptor, mapMarker)
            }
        }
    }

    /**
     * Places the camera without animation at mapInitialPosition, offset for the pin in pin mode
     * except on RIPPLE_ANIMATION and DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS. With no initial
     * position it keeps the current centre. The zoom is zoomLevel, which applyZoomRestrictions
     * sets just before this call.
     */
    private fun applyInitialCamera() {
        val currentMap = map
        if (currentMap != null) {
            cameraMoveAllowed = false
            val initialPosition = mapInitialPosition
            val point: GeoPoint
            if (initialPosition != null) {
                if (pinModeEnabled) {
                    val type = markersDisplayingType
                    if (type != MapLayer.RIPPLE_ANIMATION && type != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                        val position = offsetPositionForPin(
                            initialPosition,
                            map!!.camera.position.zoom.value.toDouble(),
                            false
                        )
                        point = GeoPoint(position.latitude, position.longitude)
                    } else {
                        point = GeoPoint(initialPosition.latitude, mapInitialPosition.longitude)
                    }
                } else {
                    point = GeoPoint(initialPosition.latitude, mapInitialPosition.longitude)
                }
            } else {
                point = currentMap.camera.position.point
            }
            val position = CameraPosition(point, Zoom(zoomLevel))
            map?.camera?.position = position
            cameraMoveAllowed = true
        }
    }

    /**
     * Adds a road-event marker at z 6, above position markers and below crews, with the descriptor
     * as userData for taps.
     */
    private fun addRoadEventMarker(descriptor: MapMarkerDescriptor?) {
        if (descriptor != null && descriptor.icons != null && descriptor.isVisible) {
            val markerView = createMarkerView(
                descriptor,
                isMarkerHighlighted(descriptor)
            )
            if (markerView != null) {
                val bitmap = BitmapUtils.fromView(markerView)
                val img = imageFromBitmap(mapContext, bitmap)
                val geoPoint = GeoPointWithElevation(
                    descriptor.position.latitude,
                    descriptor.position.longitude
                )
                val markerOptions = MarkerOptions(
                    position = geoPoint,
                    icon = img,
                    anchor = Anchor(0.5f, 0.5f),
                    draggable = false,
                    userData = descriptor,
                    zIndex = ZIndex(6)
                )
                val mapMarker = Marker(markerOptions)
                mapObjectManager?.addObject(mapMarker)
                registerMapObject(descriptor, mapMarker)
            }
        }
    }

    /**
     * Runs on a finger down after more than 500 ms without touch events. It chooses whether pinch
     * and rotate work around the touch point or around the camera position point. Listed layers,
     * and a new order with more than one address, get the touch point. The remaining layers,
     * PRE_SCREEN_CREWS and FAVORITE_ADDRESS get the camera position point.
     */
    private fun updateRouteMode() {
        if (displayType == MapViewBase.DisplayType.FAVORITE_ADDRESS) {
            setMapPositionMode()
            return
        }
        val type = markersDisplayingType
        if (type != MapLayer.SPECIAL_TRANSPORT_HISTORY && type != MapLayer.ORDERS_HISTORY &&
            type != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS && type != MapLayer.RIPPLE_ANIMATION &&
            type != MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS && type != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS &&
            type != MapLayer.WORK_ADDRESS_WITH_ASSIGNED_TECH
        ) {
            if (type != MapLayer.PRE_SCREEN_CREWS) {
                val order = OrderProvider.getInstance().uncreatedOrder
                if (order.addresses != null && order.addresses.size > 1) {
                    setDefaultGestureSettings()
                    return
                }
                setMapPositionMode()
                return
            }
            setMapPositionMode()
            return
        }
        setDefaultGestureSettings()
    }

    /**
     * Draws the whole order route as one polyline at z 2 and records it as orderRoute. It needs no
     * existing route, isRouteDrawable to be true and at least two distinct points.
     */
    private fun drawRoutePolyline(descriptor: MapRouteDescriptor?) {
        if (mapView != null && routePolyline == null && orderRoute == null && descriptor != null && isRouteDrawable()) {
            val positions = descriptor.path
            if (positions != null && positions.size > 1 && hasDifferentPositions(descriptor.path)) {
                val points = ArrayList<GeoPoint>()
                descriptor.path?.let {
                    for (pos in it) {
                        points.add(GeoPoint(pos.latitude, pos.longitude))
                    }
                }
                val options = PolylineOptions(points = points)
                routePolyline = Polyline(options)
                routePolyline?.color = Color(descriptor.color)
                routePolyline?.width = LogicalPixel(descriptor.width2Gis)
                routePolyline?.zIndex = ZIndex(2)
                mapObjectManager?.addObject(routePolyline!!)
                registerPolyline(descriptor, routePolyline!!)
                orderRoute = descriptor
            }
        }
    }

    /**
     * Draws a circle at the active order's departure address. An address without coordinates is
     * wrapped and passed to setCityCenterAddress first. The radius grows from 0 to about the
     * screen width in metres, and the circle is removed when the animation ends or the camera goes
     * idle.
     */
    override fun addDepartureCircle() {
        if (map != null) {
            val order =
                OrderProvider.getInstance().activeOrder
            if (order != null) {
                var address =
                    order.departureAddress
                if (address != null && !address.withCoordinates()) {
                    address =
                        AddressAfterCreating(
                            address
                        )
                    setCityCenterAddress(
                        address
                    )
                }
                if (address != null && address.withCoordinates()) {
                    val radiusValue =
                        getScreenWidthInMeters()
                    val geoPoint =
                        GeoPoint(
                            address.latitude,
                            address.longitude
                        )
                    val finalRadius =
                        Meter(
                            radiusValue
                        )
                    val initialRadius =
                        Meter(0.0f)
                    val options =
                        createCircleOptions(
                            geoPoint
                        )
                    val newCircle =
                        Circle(options)
                    newCircle.zIndex =
                        ZIndex(4)
                    mapObjectManager?.addObject(newCircle)
                    circles.add(newCircle)
                    animateCircleRadius(
                        newCircle,
                        finalRadius,
                        initialRadius
                    )
                }
            }
        }
    }

    /**
     * Needs cameraMoveAllowed and a position with coordinates, and clears the flag for the
     * duration of the move. Tilt and bearing are always reset to 0.
     */
    override fun moveCamera(position: MapGeoPosition, withoutOffset: Boolean) {
        var pos = position
        if (cameraMoveAllowed && map != null && pos.withCoordinates()) {
            cameraMoveAllowed = false
            val zoomLvl: Zoom
            if (!zoomInitialized) {
                zoomInitialized = true
                zoomLvl = if (markersDisplayingType ==
                    MapLayer.CHAT
                ) {
                    Zoom(
                        getMaxZoom()
                    )
                } else {
                    Zoom(
                        MapSettings.getInstance().zoom.toFloat()
                    )
                }
            } else {
                zoomLvl =
                    if (markersDisplayingType ==
                        MapLayer.CHAT
                    ) {
                        Zoom(
                            getMaxZoom()
                        )
                    } else {
                        map!!.camera.position.zoom
                    }
            }
            // In pin mode the target is shifted so the point lands under the pin, except on
            // SPECIAL_TRANSPORT_HISTORY, RIPPLE_ANIMATION and
            // DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS.
            if (pinModeEnabled) {
                val type =
                    markersDisplayingType
                if (type != MapLayer.SPECIAL_TRANSPORT_HISTORY && type != MapLayer.RIPPLE_ANIMATION && type != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                    pos = offsetPositionForPin(
                        pos,
                        zoomLvl.value.toDouble(),
                        false
                    )
                }
            }
            val geoPoint = GeoPoint(
                pos.latitude,
                pos.longitude
            )
            val cameraPosition = CameraPosition(
                geoPoint,
                zoomLvl,
                Tilt(0.0f),
                Bearing(0.0)
            )
            // Jumps straight to the position unless an animation is both asked for and enabled;
            // cameraMoveAllowed goes back to true only when the move is done.
            if (!withoutOffset || !animationAllowed) {
                map?.camera?.position =
                    cameraPosition
                cameraMoveAllowed =
                    true
            } else {
                val future =
                    map?.camera?.move(
                        cameraPosition,
                        Duration.ofMilliseconds(500L),
                        CameraAnimationType.LINEAR
                    )
                future?.onResult {
                    cameraMoveAllowed =
                        true
                }
            }
        }
    }

    /**
     * Picks a target zoom from settings (withoutOffset) or the current zoom, and raises anything
     * below 13 to the settings zoom. Above 13 it runs a 2 s zoom move guarded by animatingCamera;
     * otherwise it uses moveCamera. Example: current zoom 12 with settings 16 leads to a zoom move
     * to 16.
     */
    override fun animateCamera(position: MapGeoPosition, withoutOffset: Boolean) {
        if (map != null && !animatingCamera && cameraMoveAllowed) {
            var targetZoom = if (withoutOffset) MapSettings.getInstance()
                .zoom.toFloat() else map!!.camera.position.zoom.value
            if (targetZoom < 13.0f) {
                targetZoom = MapSettings.getInstance()
                    .zoom.toFloat()
            }
            if (targetZoom > 13.0f) {
                animatingCamera = true
                cameraMoveAllowed = false
                moveCameraToZoom(
                    position,
                    targetZoom
                )
            } else {
                moveCamera(
                    position,
                    true
                )
            }
        }
    }

    /**
     * Unlocks camera moves immediately, since an interrupted move may not reach its onResult
     * callback.
     */
    override fun stopCameraAnimation() {
        map?.camera?.processMovementAndStop()
        cameraMoveAllowed = true
    }

    /**
     * Also clears animatingCamera so that animateCamera accepts a new request.
     */
    override fun finishZoomAnimation() {
        map?.camera?.processMovementAndStop()
        animatingCamera = false
        cameraMoveAllowed = true
    }

    /**
     * Moves y up by the road-event offset dimension and clamps it at 0 before projecting. It
     * returns null without a map or when the point does not map to a location.
     */
    override fun screenToGeoPosition(x: Double, y: Double): MapGeoPosition? {
        var adjustedY = y
        adjustedY -= context.resources
            .getDimension(R.dimen.map_road_event_offset).toInt()
            .toDouble()
        if (map != null) {
            val point =
                ScreenPoint(
                    x.toFloat(),
                    max(adjustedY, 0.0).toFloat()
                )
            val geoPoint =
                map!!.camera.projection
                    .screenToMap(
                        point
                    )
            if (geoPoint != null) {
                return MapGeoPosition(
                    geoPoint.latitude.value,
                    geoPoint.longitude.value
                )
            }
        }
        return null
    }

    /**
     * The returned handle is kept so onPause can close the subscription; a FREE state with no
     * finger down triggers resetPositionMode.
     */
    protected fun subscribeCameraState() {
        stateSubscription =
            map?.camera
                ?.stateChannel
                ?.connect { cameraState: CameraState ->
                    if (cameraState == CameraState.FREE && !touching) {
                        resetPositionMode()
                    }
                }
    }

    /**
     * On RIPPLE_ANIMATION, crew markers (type > 0) are highlighted below zoom 14 while the active
     * order's track has more than one point. Otherwise only types -100, -101 and -103 can be
     * highlighted, and only on ORDERS_HISTORY_DETAIL. syncMapObjects compares the result with
     * smallZoomFlag.
     */
    protected fun isMarkerHighlighted(descriptor: MapMarkerDescriptor?): Boolean {
        val order =
            OrderProvider.getInstance().activeOrder
        if (descriptor != null) {
            if (descriptor.markerType > 0 && order != null && order.track != null &&
                order.track.size > 1 && markersDisplayingType == MapLayer.RIPPLE_ANIMATION
            ) {
                if (map != null) {
                    return map!!.camera.position.zoom.value < 14.0
                }
            }
            val id = descriptor.markerType
            if (id != -100 && id != -103 && id != -101) {
                return false
            }
            if (markersDisplayingType == MapLayer.ORDERS_HISTORY_DETAIL) {
                return true
            }
        }
        return false
    }

    /**
     * Always resets zoomLevel from settings, and applies min/max zoom only when the settings
     * define limits, capping the maximum at 20. Example: settings max 22 gives a restriction of
     * 20.
     */
    protected fun applyZoomRestrictions() {
        val restrictedZoom =
            MapSettings.getInstance().hasZoomLimits()
        zoomLevel =
            MapSettings.getInstance().zoom.toFloat()
        val currentMap = map
        if (currentMap != null && restrictedZoom) {
            val minZoom =
                MapSettings.getInstance().minZoom
            val maxZoom =
                20.coerceAtMost(MapSettings.getInstance().maxZoom)
            val min =
                Zoom(minZoom.toFloat())
            val max =
                Zoom(maxZoom.toFloat())
            currentMap.camera.zoomRestrictions =
                CameraZoomRestrictions(
                    min, max,
                )
        }
    }

    /**
     * Called on every finger up; it notifies the listener only on the PRE_SCREEN_CREWS layer.
     */
    fun onPreScreenCrewsSelected() {
        val l = this.listener
        if (l != null && markersDisplayingType == MapLayer.PRE_SCREEN_CREWS) {
            l.onCameraMoveEnded()
        }
    }

    /**
     * Moves the given position's latitude down by the latitude gap between the camera centre and a
     * screen point under the pin. Example: height 2000 and bottomPadding 400 give centerY 1000,
     * totalHeight 1600 and pinAdjustedY 1000 + (1000 − 1600 + 800) = 1200. The argument is changed
     * in place.
     */
    override fun onPositionDrawn(position: MapGeoPosition) {
        if (map != null) {
            val centerY = height / 2
            val centerX = width / 2
            val totalHeight = height - bottomPadding
            val pinAdjustedY =
                centerY + (centerY - totalHeight + totalHeight / 2)
            val screenPoint =
                ScreenPoint(
                    centerX.toFloat(),
                    pinAdjustedY.toFloat()
                )
            val geoPoint =
                map!!.camera.projection
                    .screenToMap(
                        screenPoint
                    )
            if (geoPoint != null) {
                val currentCameraPos =
                    map!!.camera.position.point
                val offsetLat =
                    abs(geoPoint.latitude.value - currentCameraPos.latitude.value)
                position.latitude =
                    position.latitude - offsetLat
            }
        }
    }

    /**
     * Stops any running camera movement before flying 500 ms to the pin-offset position at the
     * settings zoom, so two moves never overlap.
     */
    override fun onCameraMoved(position: MapGeoPosition?) {
        position?.let {
            if (map != null) {
                cameraMoveAllowed = false
                map!!.camera
                    .processMovementAndStop()
                val offsetPos = offsetPositionForPin(
                    it,
                    map!!.camera.position.zoom.value.toDouble(),
                    false
                )
                val geoPoint = GeoPoint(
                    offsetPos.latitude,
                    offsetPos.longitude
                )
                val zoomFinal =
                    Zoom(
                        MapSettings.getInstance().zoom.toFloat()
                    )
                val cameraPosition = CameraPosition(
                    geoPoint,
                    zoomFinal,
                    Tilt(0.0f),
                    Bearing(0.0)
                )
                val future =
                    map?.camera?.move(
                        cameraPosition,
                        Duration.ofMilliseconds(500L),
                        CameraAnimationType.LINEAR
                    )
                future?.onResult {
                    cameraMoveAllowed = true
                }
            }
        }
    }

    /**
     * ACTION_DOWN may switch gesture centres, ACTION_UP/CANCEL restores panning and may report a
     * tap, and a second finger turns panning off. Events reach super only through the final call.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        var consumed = true
        when (ev.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                touching = true
                if (!isRecentTouch()) {
                    updateRouteMode()
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                enableShiftGesture()
                onPreScreenCrewsSelected()
                touching = false
                pointerDown = false
                if (isRecentTouch()) {
                    onMapTapped(
                        ev
                    )
                }
            }

            MotionEvent.ACTION_POINTER_DOWN -> disableShiftGesture()
            MotionEvent.ACTION_POINTER_UP -> pointerDown = false
        }
        // Updated after the switch, so the isRecentTouch checks above measure the gap since the
        // previous event, not this one.
        lastTouchTime = System.currentTimeMillis()
        // Only the first extra pointer-down is forwarded; later ones return true without reaching
        // super until pointerDown is cleared.
        if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            if (pointerDown) {
                return consumed
            }
            pointerDown = true
        }
        consumed = super.dispatchTouchEvent(ev)
        return consumed
    }

    /**
     * Disposes the base class's zoom subscription before the base resume logic runs.
     */
    override fun onResume() {
        zoomDisposable?.dispose()
        super.onResume()
    }

    /**
     * Removes circles, all map objects, every route and track line and both animations, and closes
     * the camera-state subscription before the base pause logic runs.
     */
    override fun onPause() {
        onCameraIdle()
        clearMap(true)
        clearTrackPolylines()
        clearAnimTrack()
        cancelTrackSubscription()
        cancelRouteSubscription()
        clearRouteState()
        clearTrackState()
        stateSubscription?.close()
        super.onPause()
    }

    /**
     * When SDK start-up fails, it shows an error dialog if the context is an AppCompatActivity and
     * leaves mapView null. On success it inflates the map and waits for the async map before
     * wiring everything else.
     */
    public override fun initMapState() {
        super.initMapState()
        if (!initSdk()) {
            if (context is AppCompatActivity) {
                val activity =
                    context as AppCompatActivity
                AppDialog.Builder(
                    activity
                ).setTitle(
                    R.string.dialog_about_unable_to_cancel_order_title
                ).setMessage(R.string.double_dis_map_key_error)
                    .setPositiveButton(R.string.app_error_dialog_btn, null)
                    .setCancelable(true)
                    .show(null)
            }
            return
        }
        mapView = createMapView()
        mapView?.showApiVersionInCopyrightView = false
        // Order matters: map, gestureManager and mapObjectManager are set before refresh() and the
        // camera subscription, so anything drawn then has a manager to add objects to.
        mapView?.getMapAsync { initializedMap: Map ->
            SystemClock.sleep(1000)
            map = initializedMap
            gestureManager =
                mapView?.gestureManager
            mapObjectManager = MapObjectManager(initializedMap)
            refresh()
            subscribeCameraState()
            // applyZoomRestrictions sets zoomLevel, which applyInitialCamera reads for the first
            // camera position.
            applyZoomRestrictions()
            applyInitialCamera()
            // Allows pinch and one-finger pan only; rotation, tilt and multi-touch pan stay off,
            // which keeps the bearing and tilt at the 0 values the camera code sets.
            gestureManager?.let { manager ->
                manager.enableGesture(
                    Gesture.SCALING
                )
                manager.enableGesture(
                    Gesture.SHIFT
                )
                manager.disableGesture(
                    Gesture.ROTATION
                )
                manager.disableGesture(
                    Gesture.TILT
                )
                manager.disableGesture(
                    Gesture.MULTI_TOUCH_SHIFT
                )
            }
            if (markersDisplayingType !=
                MapLayer.SPECIAL_TRANSPORT_HISTORY
            ) {
                setMapPositionMode()
            }
            val l = this@AllaLinMapView.listener
            l?.onMapLoaded()
            updateAccentColor()
        }
    }

    /**
     * Intentionally empty.
     */
    public override fun onMapPaused() {}

    /**
     * Stores the target in zoomLevel and runs a 2 s linear move. When it ends, animatingCamera is
     * cleared and camera moves are allowed again.
     */
    internal fun moveCameraToZoom(position: MapGeoPosition, targetZoom: Float) {
        if (map != null) {
            val geoPoint = GeoPoint(
                position.latitude,
                position.longitude
            )
            val newPosition = CameraPosition(
                geoPoint,
                Zoom(targetZoom)
            )
            zoomLevel = targetZoom
            map!!.camera.move(
                newPosition, Duration.ofMilliseconds(2000L), CameraAnimationType.LINEAR
            ).onResult {
                animatingCamera = false
                cameraMoveAllowed = true
            }
        }
    }

    /**
     * Returns 0 when there is no map yet.
     */
    public override fun getCurrentZoom(): Float {
        return map?.camera?.run {
            position?.zoom?.value
        } ?: 0f
    }

    /**
     * Always null in this implementation, as is getMapCurrentPoint below.
     */
    public override fun getCurrentPosition(): MapGeoPosition? {
        return null
    }

    public override fun getMapCurrentPoint(): LatLng? {
        return null
    }

    /**
     * Always returns a new MapGeoPosition with default fields.
     */
    public override fun getPinPosition(): MapGeoPosition {
        return MapGeoPosition()
    }

    override fun onMapReady() {}

    /**
     * With fromLayer, every marker and map object is removed and both registries are emptied
     * first. A non-null list then goes through stale-marker removal, map-object sync and
     * route-overlay refresh, is sorted by time, and each descriptor is dispatched by markerType.
     * An empty list resets the whole map inside removeStaleMarkers.
     */
    override fun drawMarkers(markerDescriptors: List<MapMarkerDescriptor>?, fromLayer: Boolean) {
        if (fromLayer) {
            for (marker in markersByDescriptor.keys) {
                if (marker.isValid) {
                    mapObjectManager?.removeObject(marker)
                }
            }
            for (mapObject in mapObjects.values) {
                if (mapObject.isValid) {
                    mapObjectManager?.removeObject(mapObject)
                }
            }
            markersByDescriptor.clear()
            mapObjects.clear()
        }
        if (markerDescriptors != null) {
            removeStaleMarkers(markerDescriptors)
            syncMapObjects(markerDescriptors)
            updateRouteOverlays()
            // Sorts the caller's list in place, so it must be a mutable list.
            Collections.sort(
                markerDescriptors,
                MapMarkers.getTimeComparator()
            )
            for (descriptor in markerDescriptors) {
                when (descriptor.markerType) {
                    -101,
                    -100 -> addOrUpdateMarker(
                        descriptor
                    )

                    -103 -> addPositionMarkerAlt(
                        descriptor
                    )

                    -102 -> addAddressMarker(
                        descriptor
                    )

                    -106,
                    -107,
                    -109,
                    -104 -> dispatchRoute(
                        descriptor as MapRouteDescriptor
                    )

                    -105 -> addRoadEventMarker(
                        descriptor
                    )

                    -108 -> addBusStopMarker(
                        descriptor as MapBusStopDescriptor
                    )

                    else -> updateCrewMarker(
                        descriptor
                    )
                }
            }
        }
    }

    /**
     * Removes every departure circle, including ones whose radius animation is still running.
     */
    override fun onCameraIdle() {
        if (map != null && circles.isNotEmpty()) {
            for (circle in circles) {
                removeCircle(
                    circle
                )
            }
        }
    }

    /**
     * Zooms to the camera's maximum allowed zoom, keeping the centre.
     */
    override fun onPinMoved() {
        if (map != null) {
            setZoom(
                getMaxZoom()
            )
        }
    }

    override fun drawRoute(center: MapGeoPosition, markers: List<MapGeoPosition?>) {
        drawRouteToPosition(center, markers.toTypedArray())
    }

    public override fun isMapReady(): Boolean {
        return map != null
    }

    /**
     * Keeps the current centre and runs a 500 ms zoom move, with camera moves locked until it
     * ends.
     */
    public override fun setZoom(zoomLevel: Float) {
        if (map != null) {
            cameraMoveAllowed = false
            val camera =
                map!!.camera.position.point
            val zoom = Zoom(zoomLevel)
            val position = CameraPosition(camera, zoom)
            map!!.camera.move(
                position,
                Duration.ofMilliseconds(500L),
                CameraAnimationType.LINEAR
            )
                .onResult {
                    cameraMoveAllowed = true
                }
        }
    }

    /**
     * Delegates to resetMap.
     */
    public override fun clearMap(clearObjects: Boolean) {
        resetMap(clearObjects)
    }

    /**
     * Covers the whole globe with a tinted polygon at z 0, below every other object here. Repeated
     * calls while visible do nothing, and hiding removes it.
     */
    public override fun setOverlayVisible(visible: Boolean) {
        if (visible) {
            if (overlayPolygon == null) {
                // Semi-transparent layer covering the whole globe
                val polygonOptions = PolygonOptions(
                    listOf(
                        listOf(
                            GeoPoint(-90.0, 180.0),
                            GeoPoint(90.0, 180.0),
                            GeoPoint(90.0, -180.0),
                            GeoPoint(-90.0, -180.0)
                        )
                    ),
                    Color(ContextCompat.getColor(context, R.color.map_semi_transparent_layer_google)),
                    LogicalPixel(0f),
                    Color(0),
                    true,
                    null,
                    ZIndex(0)
                )
                overlayPolygon = Polygon(polygonOptions)
                mapObjectManager?.addObject(
                    overlayPolygon!!
                )
            }
        } else {
            overlayPolygon?.let {
                mapObjectManager?.removeObject(
                    it
                )
                overlayPolygon =
                    null
            }
        }
    }

    /**
     * Grows the circle from initialRadius to targetRadius over 11 s and removes it at the end.
     */
    private fun animateCircleRadius(circle: Circle, targetRadius: Meter, initialRadius: Meter) {
        val animator =
            ValueAnimator.ofFloat(
                initialRadius.value, targetRadius.value
            )
        animator.addUpdateListener { animation: ValueAnimator ->
            applyCircleRadius(
                circle,
                animation
            )
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                removeCircle(circle)
            }
        })
        animator.duration = 11000L
        animator.start()
    }

    /**
     * Draws the selected transport route once, using routeColor where the other lines use color,
     * and records transportRoute and its routeId. updateRouteOverlays clears it when the selected
     * route id no longer matches.
     */
    private fun drawTrackPolyline(descriptor: MapRouteDescriptor?) {
        if (mapView != null && trackPolyline == null && descriptor != null) {
            val positions =
                descriptor.path
            if (positions != null && positions.size > 1) {
                val points =
                    ArrayList<GeoPoint>()
                descriptor.path?.let {
                    for (pos in it) {
                        points.add(
                            GeoPoint(pos.latitude, pos.longitude)
                        )
                    }
                }
                val options =
                    PolylineOptions(
                        points =
                            points,
                    )
                trackPolyline =
                    Polyline(options)
                trackPolyline?.color =
                    Color(
                        descriptor.routeColor)
                trackPolyline?.width =
                    LogicalPixel(descriptor.width2Gis)
                trackPolyline?.zIndex =
                    ZIndex(2)
                mapObjectManager?.addObject(trackPolyline!!)
                registerPolyline(descriptor, trackPolyline!!)
                transportRoute = descriptor
                transportRouteId =
                    descriptor.routeId
            }
        }
    }

    /**
     * Skips circles that are invalid or hidden and any radius of 0 or below, so the circle keeps
     * its 1 m starting radius until the animation passes 0.
     */
    private fun applyCircleRadius(circle: Circle?, animation: ValueAnimator) {
        if (circle != null && circle.isValid && circle.isVisible) {
            val animatedValue =
                animation.animatedValue
            val radius = animatedValue as Float
            if (radius > 0.0f) {
                circle.radius =
                    Meter(
                        radius
                    )
            }
        }
    }

    /**
     * Draws the route to the source address once at z 2 and records it as sourceRoute.
     */
    private fun drawSourcePolyline(descriptor: MapRouteDescriptor?) {
        if (mapView != null && sourcePolyline == null && sourceRoute == null &&
            descriptor != null
        ) {
            val positions =
                descriptor.path
            if (positions != null && positions.size > 1) {
                val points =
                    ArrayList<GeoPoint>()
                descriptor.path?.let {
                    for (pos in it) {
                        points.add(
                            GeoPoint(pos.latitude, pos.longitude)
                        )
                    }
                }
                val options =
                    PolylineOptions(
                        points =
                            points,
                    )
                sourcePolyline =
                    Polyline(options)
                sourcePolyline?.color =
                    Color(
                        descriptor.color)
                sourcePolyline?.width =
                    LogicalPixel(descriptor.width2Gis)
                sourcePolyline?.zIndex =
                    ZIndex(2)
                mapObjectManager?.addObject(sourcePolyline!!)
                registerPolyline(descriptor, sourcePolyline!!)
                sourceRoute =
                    descriptor
            }
        }
    }

    /**
     * Adds a type -103 marker only when canShowCrew allows it, centred at z 5, with the descriptor
     * as userData.
     */
    private fun addPositionMarkerAlt(descriptor: MapMarkerDescriptor?) {
        if (descriptor != null && canShowCrew(
                descriptor
            ) && descriptor.icons != null &&
            descriptor.isVisible
        ) {
            val highlighted = isMarkerHighlighted(
                descriptor
            )
            val markerView = createMarkerView(
                descriptor,
                highlighted
            )
            if (markerView != null) {
                val bitmap = BitmapUtils.fromView(
                    markerView
                )
                val img = imageFromBitmap(
                    mapContext, bitmap
                )
                val geoPoint = GeoPointWithElevation(
                    descriptor.position!!.latitude,
                    descriptor.position!!.longitude
                )
                val anchor = Anchor(0.5f, 0.5f)
                val markerOptions = MarkerOptions(
                    position = geoPoint,
                    icon = img,
                    anchor = anchor,
                    draggable = false,
                    userData = descriptor,
                    zIndex = ZIndex(5)
                )
                val mapMarker = Marker(
                    markerOptions
                )
                mapObjectManager?.addObject(mapMarker)
                registerMapObject(
                    descriptor,
                    mapMarker
                )
            }
        }
    }

    /**
     * Copies position and key points into the registered descriptor only when the incoming
     * descriptor brings a different queue object (an identity check, not equality). Otherwise the
     * running animation keeps its own queue.
     */
    private fun updateMarkerDescriptor(marker: Marker?, descriptor: MapMarkerDescriptor?) {
        if (marker != null && marker.isValid && descriptor != null && descriptor.isVisible) {
            val existing = markersByDescriptor[marker]
            if (existing != null && existing.keyPoints !== descriptor.keyPoints) {
                existing.position = descriptor.position
                existing.setKeyPoints(descriptor.keyPoints)
            }
        }
    }

    private fun enableShiftGesture() {
        gestureManager?.enableGesture(
            Gesture.SHIFT
        )
    }

    /**
     * A registered crew marker is removed when the incoming list no longer contains it or
     * isSameMarkerTarget rejects it against the list's descriptor of the same type. A null or
     * empty list resets the whole map.
     */
    private fun removeStaleMarkers(markerDescriptors: List<MapMarkerDescriptor>?) {
        if (markerDescriptors != null && markerDescriptors.isNotEmpty()) {
            val toRemove =
                ArrayList<Marker>()
            for ((key, value) in markersByDescriptor.entries) {
                val descriptorId =
                    value.markerType
                if (descriptorId >= 0 && (!containsMarker(markerDescriptors, value) ||
                            !isSameMarkerTarget(key, findMarkerById(value.markerType, markerDescriptors), value))
                ) {
                    toRemove.add(key)
                }
            }
            if (toRemove.isNotEmpty()) {
                removeCrewMarkers(toRemove)
            }
        } else {
            resetMap(true)
        }
    }

    /**
     * Asks the SDK for objects rendered within 5 units of the tap and picks the marker with the
     * highest z-index; on ties the later one wins because of >=. Its descriptor is emitted to
     * markerClickSubject only if its userData is a MapMarkerDescriptor.
     */
    private fun onMapTapped(event: MotionEvent) {
        val point =
            ScreenPoint(event.x, event.y)
        map?.getRenderedObjects(point, ScreenDistance(5.0f))?.onResult { objects ->
            var selectedMarker: MapObject? = null
            var highestZIndex =
                0
            for (`object` in objects) {
                if (`object`.item.item is Marker) {
                    val marker =
                        `object`.item.item as Marker
                    if (marker.zIndex.value >= highestZIndex) {
                        highestZIndex =
                            marker.zIndex.value
                        selectedMarker =
                            marker
                    }
                }
            }
            if (selectedMarker != null) {
                val data =
                    selectedMarker.userData
                if (data != null) {
                    if (data is MapMarkerDescriptor) {
                        markerClickSubject.onNext(
                            data
                        )
                    }
                }
            }
        }
    }

    /**
     * Checks each registered object with a negative type against the incoming list and queues it
     * for removal according to the per-type rules below; the add* methods then draw it again.
     * Reaching the end of a when branch queues removal, and continue keeps the object, though an
     * earlier add in that branch still counts. Types not listed are kept, and an empty list resets
     * the map.
     */
    private fun syncMapObjects(markerDescriptors: List<MapMarkerDescriptor>?) {
        if (markerDescriptors != null && markerDescriptors.isNotEmpty()) {
            val toRemove =
                ArrayList<MapMarkerDescriptor>()
            for (descriptor in mapObjects.keys) {
                val descriptorId = descriptor.markerType
                if (descriptorId != null && descriptorId < 0) {
                    val listDescriptor =
                        findMarkerById(
                            descriptor.markerType, markerDescriptors
                        )
                    when (descriptorId) {
                        -101 -> {
                            val type = markersDisplayingType
                            if (type == MapLayer.MAIN_SCREEN_CREWS || type == MapLayer.PRE_SCREEN_CREWS ||
                                type == MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS ||
                                type == MapLayer.RIPPLE_ANIMATION || type == MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                            ) {
                                if (listDescriptor != null && descriptor.rotation != listDescriptor.rotation ||
                                    !isSameMarker(descriptor, listDescriptor)
                                ) {
                                    toRemove.add(
                                        descriptor
                                    )
                                }
                                // On the listed layers, an object not already queued above is kept
                                // while its highlight state matches smallZoomFlag. On any other
                                // layer it falls through and is removed, and addOrUpdateMarker
                                // redraws it.
                                if (smallZoomFlag == isMarkerHighlighted(descriptor)) {
                                    continue
                                }
                            }
                        }

                        -100 -> {
                            if (isSameMarker(descriptor, listDescriptor)) {
                                val type = markersDisplayingType
                                if (type == MapLayer.MAIN_SCREEN_CREWS) {
                                    val tagNew = getMarkerTagId(listDescriptor)
                                    val tagOld = getMarkerTagId(descriptor)
                                    if (tagNew == null || tagOld == null || tagNew != tagOld) {
                                        toRemove.add(
                                            descriptor
                                        )
                                    }
                                } else if (type == MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS ||
                                    type == MapLayer.RIPPLE_ANIMATION ||
                                    type == MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS ||
                                    type == MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                                ) {
                                    if (!isSameMarker(descriptor, listDescriptor)) {
                                        toRemove.add(
                                            descriptor
                                        )
                                    }
                                    if (smallZoomFlag != isMarkerHighlighted(descriptor)) {
                                        toRemove.add(
                                            descriptor
                                        )
                                    }
                                } else {
                                    toRemove.add(
                                        descriptor
                                    )
                                }
                            } else {
                                toRemove.add(
                                    descriptor
                                )
                            }
                            // After the checks above, the final removal is skipped on
                            // MAIN_SCREEN_CREWS when the crew is unchanged. On other layers it is
                            // skipped unless the layer is ORDERED_CREW_AND_ARRIVAL_ADDRESS or
                            // PRE_SCREEN_CREWS.
                            val type =
                                markersDisplayingType
                            if (if (type == MapLayer.MAIN_SCREEN_CREWS) {
                                    listDescriptor != null && !isCrewChanged(
                                        listDescriptor
                                    )
                                } else {
                                    type != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS && type != MapLayer.PRE_SCREEN_CREWS
                                }
                            ) {
                                continue
                            }
                        }

                        -103 -> {
                            // On MAIN_SCREEN_CREWS the object is removed only when isSameMarker
                            // rejects it against the crew found at the same rounded location; the
                            // check at the next step then always continues. On other layers it
                            // falls through and is removed on every call.
                            if (markersDisplayingType == MapLayer.MAIN_SCREEN_CREWS) {
                                if (!isSameMarker(descriptor, findCrewAtSameLocation(descriptor, markerDescriptors))) {
                                    toRemove.add(
                                        descriptor
                                    )
                                }
                                val type = markersDisplayingType
                                if (type != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS && type != MapLayer.RIPPLE_ANIMATION &&
                                    type != MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS && type != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                                ) {
                                    continue
                                }
                                if (smallZoomFlag == isMarkerHighlighted(descriptor)) {
                                    continue
                                }
                            }
                        }

                        -102 -> {
                            // Kept while the list still contains it and its descriptor is missing
                            // or has the same position; otherwise removed.
                            if (containsMarker(markerDescriptors, descriptor)) {
                                if (listDescriptor == null) {
                                    continue
                                }
                                if (descriptor.position == listDescriptor.position) {
                                    continue
                                }
                            }
                        }

                        -105 -> {
                            // Kept while no refresh is pending and the event is within its time
                            // range; otherwise the pending flag is cleared and the marker removed.
                            if (!RoadEventsManager.getInstance().isPending() && isInTimeRange(
                                    descriptor.endDate,
                                    descriptor.startDate
                                )
                            ) {
                                continue
                            }
                            RoadEventsManager.getInstance().setPending(
                                false
                            )
                        }

                        -108 -> {
                            // Stops survive only on STOPS_BUSES_ADDRESSES and only while the list
                            // still contains them.
                            if (markersDisplayingType == MapLayer.STOPS_BUSES_ADDRESSES && containsMarker(markerDescriptors, descriptor)) {
                                continue
                            }
                        }

                        else -> continue
                    }
                    // Duplicate entries are harmless, since removeMapObjects finds nothing the
                    // second time.
                    toRemove.add(
                        descriptor
                    )
                }
            }
            if (toRemove.isNotEmpty()) {
                removeMapObjects(
                    toRemove
                )
            }
        } else {
            resetMap(true)
        }
    }

    /**
     * When a step ends, the listener drops the animator from markerAnimators, removes the queue
     * head, records nextPoint as the current key point and starts the next step.
     */
    private fun createAnimatorListener(marker: Marker, point: KeyPoint, nextPoint: KeyPoint, duration: Long, animator: ValueAnimator, descriptor: MapMarkerDescriptor?, queue: Queue<KeyPoint>): Animator.AnimatorListener {
        return object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                markerAnimators.remove(animator)
                queue.poll()
                descriptor?.currentKeyPoint = nextPoint
                advanceCrewMarker(marker)
            }
        }
    }

    /**
     * Compares the drawn order, release, source, animated and transport lines with the current
     * order and route state, and removes any that no longer apply. Removed lines are drawn again
     * by the dispatch that follows in drawMarkers.
     */
    private fun updateRouteOverlays() {
        if (mapView != null) {
            val provider = OrderProvider.getInstance()
            val order = provider.activeOrder
            val newTrack =
                if (order != null) order.track else provider.trackFromPreliminary
            val addressesChanged = order != null && order.isAddressesChanged
            val currentRoute = orderRoute
            // With both routePolyline and orderRoute set, the route is kept only if the new track
            // is non-empty, isSameTrack is false, addresses are unchanged and shouldShowMarkers is
            // false. Selecting a bus, delivery or partner crew type always removes it.
            val canKeepRoute =
                (routePolyline == null || currentRoute == null || (newTrack != null && newTrack.isNotEmpty() &&
                        !provider.isSameTrack(currentRoute.path, newTrack) &&
                        !addressesChanged && !shouldShowMarkers())) &&
                        !CrewTypesCache.getInstance().isBusesSelected &&
                        !CrewTypesCache.getInstance().isDeliverySelected &&
                        !CrewTypesCache.getInstance().isPartnerSelected
            val routeToSource = order?.routeToSourceAddress
            if (!canKeepRoute || (routeToSource != null && routeToSource.isNotEmpty()) ||
                markersDisplayingType == MapLayer.PRE_SCREEN_CREWS || markersDisplayingType == MapLayer.ORDER_EDIT
            ) {
                cancelRouteSubscription()
                clearRoutePolylines()
                routePolyline?.let {
                    mapObjectManager?.removeObject(it)
                    removeRegisteredPolyline(it)
                }
                orderRoute = null
                routePolyline =
                    null
            }
            // A drawn release line is removed when the new release track is missing or empty, the
            // release point changed, or isSameTrack matches it.
            val releaseTrack =
                order?.getRouteToReleasePoint(false)
            val releaseChanged = order != null && order.isReleasePointChanged
            val currentRelease = releaseRoute
            if (currentRelease != null && releasePolyline != null && (releaseTrack == null || releaseTrack.isEmpty() || releaseChanged || provider.isSameTrack(
                    currentRelease.path,
                    releaseTrack
                ))
            ) {
                releasePolyline?.let {
                    mapObjectManager?.removeObject(it)
                    removeRegisteredPolyline(it)
                }
                releaseRoute = null
                releasePolyline =
                    null
            }
            // A drawn source line is removed under the same track tests, and also on the
            // ORDER_EDIT and CHAT layers.
            val sourceTrack =
                order?.routeToSourceAddress
            val currentSource = sourceRoute
            if (currentSource != null && sourcePolyline != null && (sourceTrack == null || sourceTrack.isEmpty() || provider.isSameTrack(
                    currentSource.path,
                    sourceTrack
                ) || markersDisplayingType == MapLayer.ORDER_EDIT || markersDisplayingType == MapLayer.CHAT)
            ) {
                sourcePolyline?.let {
                    mapObjectManager?.removeObject(it)
                    removeRegisteredPolyline(it)
                }
                sourceRoute = null
                sourcePolyline =
                    null
            }
            if (order != null) {
                // The animated track is kept only while it still follows the route to the source address
                var keepTrack = false
                // Requires tracking to be enabled and a non-empty route to the source. A null
                // departureRoute, or one that isSameTrack does not match, keeps the animation;
                // every other case clears it.
                if (OrderProvider.getInstance().isOrderTrackingEnabled()) {
                    val sourceRoute = order.routeToSourceAddress
                    if (sourceRoute != null && sourceRoute.isNotEmpty()) {
                        val currentTrack = departureRoute
                        keepTrack = currentTrack == null || !provider.isSameTrack(
                            currentTrack.path,
                            order.routeToSourceAddress
                        )
                    }
                }
                if (!keepTrack) {
                    clearTrackPolylines()
                    cancelTrackSubscription()
                    clearAnimTrack()
                    departureRoute =
                        null
                }
            }
            // The transport line is removed when no route is shown, the layer is not
            // STOPS_BUSES_ADDRESSES, or the selected route id differs (0 when none is selected).
            if (transportRoute != null) {
                val route = RouteManager.getInstance().selectedRoute
                val routeId = route?.id ?: 0L
                if (transportRoute != null && (!RouteManager.getInstance()
                        .isRouteShown() || markersDisplayingType !=
                            MapLayer.STOPS_BUSES_ADDRESSES || routeId != transportRouteId)
                ) {
                    clearTrackState()
                }
            }
        }
    }

    /**
     * The returned listener forwards each animation frame to updateCrewPosition for this marker
     * and starting key point.
     */
    private fun createAnimatorUpdateListener(
        mapMarker: Marker,
        point: KeyPoint,
        descriptor: MapMarkerDescriptor?
    ): ValueAnimator.AnimatorUpdateListener {
        val view = this
        return ValueAnimator.AnimatorUpdateListener { animation: ValueAnimator ->
            updateCrewPosition(point, descriptor, view, mapMarker, animation)
        }
    }

    /**
     * Ignores frames whose value is not a LatLng. Each frame writes its coordinates into the
     * starting key point itself, makes that the descriptor's current key point, updates the pin
     * and moves the marker, so a marker recreated mid-step starts from where the animation had
     * reached.
     */
    private fun updateCrewPosition(
        point: KeyPoint?,
        descriptor: MapMarkerDescriptor?,
        view: AllaLinMapView,
        mapMarker: Marker,
        animation: ValueAnimator
    ) {
        if (animation.animatedValue is LatLng) {
            val newLatLng = animation.animatedValue
            if (newLatLng != null) {
                val latLng = newLatLng as LatLng
                point?.setLatLng(
                    latLng
                )
                descriptor?.currentKeyPoint = point
                view.setPinPosition(
                    latLng.latitude,
                    latLng.longitude
                )
                view.updateMarkerPosition(
                    mapMarker,
                    GeoPointWithElevation(
                        latLng.latitude,
                        latLng.longitude
                    )
                )
            }
        }
    }

    /**
     * Returns the starting point for the next step. It returns null for invalid or unregistered
     * markers, for negative types, and for queues with one point or fewer. It prefers the current
     * key point when that has coordinates, and otherwise polls the queue head, removing it.
     */
    private fun findKeyPoint(mapMarker: Marker?): KeyPoint? {
        if (mapMarker != null && mapMarker.isValid) {
            val descriptor =
                markersByDescriptor[mapMarker] ?: return null
            if (descriptor.markerType != null) {
                val descriptorId =
                    descriptor.markerType
                if (descriptorId >= 0) {
                    val pointQueue =
                        descriptor.keyPoints
                    if (pointQueue.size <= 1) {
                        return null
                    }
                    val currentPoint =
                        descriptor.currentKeyPoint
                    if (currentPoint != null && currentPoint.withCoordinates()) {
                        return currentPoint
                    }
                    return pointQueue.poll()
                }
            }
        }
        return null
    }

    /**
     * Returns the position unchanged without a map or when the pin point cannot be projected. The
     * offset is the latitude gap between the camera centre and the pin. Example: camera 55.750 and
     * pin 55.760 give an offset of 0.010, so a target of 55.700 becomes 55.690, or 55.710 with
     * checkMapInit.
     */
    protected fun offsetPositionForPin(position: MapGeoPosition, cameraZoom: Double, checkMapInit: Boolean): MapGeoPosition {
        if (map == null) {
            return position
        }
        val pinMarginPx =
            getPinViewTopMarginPx()
        val centerX =
            width / 2
        val pinCoords = ScreenPoint(centerX.toFloat(), pinMarginPx.toFloat())
        val pinGeoPoint =
            map!!.camera.projection
                .screenToMap(
                    pinCoords
                )
                ?: return position
        val currentCamera =
            map!!.camera.position.point
        val latOffset =
            abs(pinGeoPoint.latitude.value - currentCamera.latitude.value)
        val modifiedPosition = MapGeoPosition()
        modifiedPosition.longitude = position.longitude
        modifiedPosition.latitude = position.latitude - if (checkMapInit) -latOffset else latOffset
        return modifiedPosition
    }

    /**
     * Fits the camera to the given points unless the map is missing, moves are locked, the user is
     * touching the map or every point is already visible. Fewer than two distinct points, or an
     * out-of-range fit, only unlocks the camera.
     */
    override fun drawRouteToPosition(
        position: MapGeoPosition?,
        positions: Array<MapGeoPosition?>?
    ) {
        if (map == null || !cameraMoveAllowed || isTouchedByUser() || areAllPositionsVisible(
                positions
            )
        ) {
            return
        }
        // Cleared before the early returns below; each path that moves no camera sets it back
        // here.
        cameraMoveAllowed = false
        if (positions != null && positions.isNotEmpty()) {
            val points =
                ArrayList<GeoPoint>()
            for (pos in positions) {
                if (pos != null) {
                    val geoPoint = GeoPoint(
                        pos.latitude,
                        pos.longitude
                    )
                    // Identical points are dropped so that a set of repeated positions counts as
                    // fewer than two points and no zero-area fit is attempted.
                    if (!points.contains(
                            geoPoint
                        )
                    ) {
                        points.add(
                            geoPoint
                        )
                    }
                }
            }
            if (points.size < 2) {
                touchableMapLayer = false
                cameraMoveAllowed = true
                return
            }
            val geometry =
                PolylineGeometry(points)
            // History screens use a larger top padding (1.9 times standard) and only bottomPadding
            // at the bottom; other screens add the standard padding to bottomPadding.
            val padding = if (!isHistoryScreen()) {
                Padding(
                    MapViewBase.STANDARD_MAP_PADDING,
                    MapViewBase.STANDARD_MAP_PADDING,
                    MapViewBase.STANDARD_MAP_PADDING,
                    bottomPadding + MapViewBase.STANDARD_MAP_PADDING
                )
            } else {
                Padding(
                    MapViewBase.STANDARD_MAP_PADDING,
                    (MapViewBase.STANDARD_MAP_PADDING * 1.9).toInt(),
                    MapViewBase.STANDARD_MAP_PADDING,
                    bottomPadding
                )
            }
            val desiredPosition =
                calcPosition(
                    map!!.camera,
                    geometry,
                    screenArea = padding,
                    tilt = Tilt(0.0f),
                    bearing = Bearing(0.0)
                )
            if (isValidPosition(
                    desiredPosition
                )
            ) {
                val view = this
                // Posted to the main looper, so the animation starts after this call returns;
                // cameraMoveAllowed stays false until it finishes.
                Handler(
                    Looper.getMainLooper()
                )
                    .post {
                        view.animateToPosition(
                            desiredPosition
                        )
                    }
            } else {
                cameraMoveAllowed = true
            }
            touchableMapLayer = false
        } else {
            cameraMoveAllowed = true
        }
    }

    /**
     * Same result as isMapReady.
     */
    fun isMapReady2(): Boolean = isMapReady()

    /**
     * Type -104 is animated outside the history layers and drawn in one piece on them. -106 draws
     * the release line, -107 either loops an animated track or draws the source line, and -109
     * draws the transport track. Other types are ignored.
     */
    fun dispatchRoute(descriptor: MapRouteDescriptor?) {
        if (descriptor != null) {
            when (descriptor.markerType) {
                -104 -> {
                    val currentLayer =
                        markersDisplayingType
                    if (currentLayer != MapLayer.SPECIAL_TRANSPORT_HISTORY &&
                        currentLayer != MapLayer.ORDERS_HISTORY &&
                        currentLayer != MapLayer.ORDERS_HISTORY_DETAIL
                    ) {
                        handleRouteUpdate(
                            descriptor
                        )
                    } else {
                        drawRoutePolyline(
                            descriptor
                        )
                    }
                }

                -106 -> drawReleasePolyline(
                    descriptor
                )

                -107 -> if (descriptor.isAnimated()) {
                    // Restarts the animated track only after cancelTrackSubscription has set the
                    // flag; animateRouteDrawing clears it, so repeated descriptors do not stack
                    // animations.
                    if (trackRedrawNeeded) {
                        clearTrackPolylines()
                        cancelTrackSubscription()
                        setBalancedTrack(
                            descriptor
                        )
                        drawAnimTrack(
                            descriptor
                        )
                        animateRouteDrawing(
                            descriptor
                        )
                    }
                } else {
                    drawSourcePolyline(
                        descriptor
                    )
                }

                -109 -> drawTrackPolyline(
                    descriptor
                )
            }
        }
    }

    /**
     * Pinch and rotate work around the touch point.
     */
    private fun setDefaultGestureSettings() {
        gestureManager?.setSettingsAboutMapPositionPoint(
            EventsProcessingSettings(
                RotationCenter.EVENT_CENTER, ScalingCenter.EVENT_CENTER
            )
        )
    }

    /**
     * Type -100 is added when isCrewChanged reports a change, type -101 when its rounded position
     * changed; other types add nothing.
     */
    private fun addOrUpdateMarker(descriptor: MapMarkerDescriptor?) {
        if (descriptor != null) {
            val descriptorId =
                descriptor.markerType
            val shouldAdd = if (descriptorId != -100) {
                descriptorId == -101 && shouldUpdateCrew(descriptor)
            } else {
                isCrewChanged(descriptor)
            }
            if (shouldAdd) {
                addPositionMarker(
                    descriptor
                )
            }
        }
    }

    /**
     * Pinch and rotate work around the camera position point, which is placed horizontally centred
     * at the pin's height, so zooming keeps the pin's spot fixed.
     */
    private fun setMapPositionMode() {
        gestureManager?.setSettingsAboutMapPositionPoint(
            EventsProcessingSettings(
                RotationCenter.MAP_POSITION, ScalingCenter.MAP_POSITION
            )
        )
        map?.camera?.positionPoint =
            CameraPositionPoint(0.5f, getTopMarginRatio())
    }

    /**
     * Draws the release-point route once at z 3, above the other route lines at z 2, and records
     * it as releaseRoute.
     */
    private fun drawReleasePolyline(descriptor: MapRouteDescriptor?) {
        if (mapView != null && releasePolyline == null && releaseRoute == null &&
            descriptor != null
        ) {
            val positions =
                descriptor.path
            if (positions != null && positions.size > 1) {
                val points =
                    ArrayList<GeoPoint>()
                descriptor.path?.let {
                    for (pos in it) {
                        points.add(
                            GeoPoint(pos.latitude, pos.longitude)
                        )
                    }
                }
                val options =
                    PolylineOptions(
                        points =
                            points,
                    )
                releasePolyline =
                    Polyline(options)
                releasePolyline?.color =
                    Color(
                        descriptor.color)
                releasePolyline?.width =
                    LogicalPixel(descriptor.width2Gis)
                releasePolyline?.zIndex =
                    ZIndex(3)
                mapObjectManager?.addObject(releasePolyline!!)
                registerPolyline(descriptor, releasePolyline!!)
                releaseRoute =
                    descriptor
            }
        }
    }

    /**
     * Runs one step of a crew marker's walk along its key-point queue. It rotates the icon toward
     * the next point and animates from the start point to the queue head, and the end listener
     * triggers the next step. Example: queue [A, B, C] with no current point polls A as the start
     * and animates to B; at the end B is polled and becomes current, leaving [C], and the next
     * call stops because findKeyPoint needs more than one queued point.
     */
    internal fun advanceCrewMarker(mapMarker: Marker) {
        val keyPoint = findKeyPoint(mapMarker) ?: return
        val descriptor =
            markersByDescriptor[mapMarker] ?: return
        val queue: Queue<KeyPoint> =
            descriptor.keyPoints
        if (queue.isEmpty()) {
            return
        }
        val nextPoint =
            queue.peek()
        if (nextPoint == null || !nextPoint.withCoordinates()) {
            return
        }
        // -1 is the marker for "no usable rotation", in which case the bearing is calculated from
        // the two coordinates.
        var targetRotation = keyPoint.getValidRotation(nextPoint)
        if (targetRotation == -1.0f) {
            targetRotation =
                BearingCalculator().calculateBearing(
                    keyPoint.getLatLng(),
                    nextPoint.getLatLng()
                )
        }
        var markerBitmap =
            createMarkerBitmap(
                MapMarkers.getFallbackIconId(),
                targetRotation,
                descriptor
            )
        // Selectable crews get the selection bitmap drawn over the rotated icon; the icon is
        // replaced only when a bitmap was produced.
        if (isMarkerSelectable(descriptor)) {
            val selectionBitmap =
                selectionBitmap
            if (selectionBitmap != null) {
                markerBitmap =
                    BitmapUtils.overlay(
                        markerBitmap,
                        selectionBitmap
                    )
            }
        }
        if (markerBitmap != null) {
            mapMarker.icon =
                imageFromBitmap(
                    mapContext,
                    markerBitmap
                )
        }
        // Uses the actual duration when it is non-zero, otherwise the planned one.
        val duration = if (keyPoint.getActualDuration() != 0L) {
            keyPoint.getActualDuration()
        } else {
            keyPoint.getDuration()
        }
        val animator =
            ValueAnimator.ofObject(
                BearingCalculator.MarkerRotationEvaluator(),
                keyPoint.getLatLng(),
                nextPoint.getLatLng()
            )
        // A step that does not move is not animated: the head is polled as the current point and
        // the next step is scheduled after the step's duration, so the marker waits in place.
        if (keyPoint.sameCoordinates(nextPoint)) {
            descriptor.currentKeyPoint = queue.poll()
            scheduleMarkerAnimation(
                mapMarker,
                duration
            )
            if (descriptor.markerType == 1) {
                val msg = String.format(
                    Locale.US,
                    "static1 %1\$s in %2\$d ms",
                    keyPoint.getLatLng().toString(),
                    duration
                )
                logDebug(
                    msg
                )
            }
            return
        }
        if (descriptor.markerType == 1) {
            val msg = String.format(
                Locale.US,
                "dynamic %1\$s -> %2\$s rotation %3\$.2f in %4\$d ms %5\$d point in queue",
                keyPoint.getLatLng().toString(),
                nextPoint.getLatLng().toString(),
                targetRotation,
                duration,
                queue.size
            )
            logDebug(
                msg
            )
        }
        // The step runs linearly for the chosen duration and is tracked in markerAnimators until
        // its end listener removes it.
        animator.setDuration(
            duration
        )
        animator.setInterpolator(
            linearInterpolator)
        animator.addUpdateListener(
            createAnimatorUpdateListener(
                mapMarker,
                keyPoint,
                descriptor
            )
        )
        animator.addListener(
            createAnimatorListener(
                mapMarker,
                keyPoint,
                nextPoint,
                duration,
                animator,
                descriptor,
                queue
            )
        )
        markerAnimators.add(
            animator
        )
        animator.start()
    }
}
