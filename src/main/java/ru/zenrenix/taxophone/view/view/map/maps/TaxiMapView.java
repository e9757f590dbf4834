/*
 * Hosts an osmdroid MapView inside MapViewBase and draws crew markers, order and route polylines,
 * pulsing departure circles and shading polygons on it. The map is inflated 500 ms after
 * initMapState, and six placeholder overlays are added first so later inserts at fixed indices are
 * valid. drawMarkers is the main entry: it prunes stale markers, reconciles order overlays,
 * creates or updates one Marker per clickable descriptor (kept in markerModels), and sends
 * non-clickable RouteMarker descriptors to dispatchOrderEvent. Camera code shares targetZoom,
 * zoomDirection, routeCenter, anchorPoint and cameraEnabled. Animations run as RxJava streams or
 * Handler loops on the main thread, and onPause disposes and clears them.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import app.crew.RoadEventsManager;
import app.crews.CrewsManager;
import app.format.BearingCalculator;
import app.format.CollectionUtils;
import app.format.NumberUtils;
import app.format.ScreenUtils;
import app.geo.GeoBoundsFactory;
import app.gesture.RotationSensor;
import app.logging.Logger2;
import app.location.MapSettings;
import app.map.marker.CrewMarkerFactory;
import app.map.model.MapLayer;
import app.map.model.MapMarkerDescriptor;
import app.map.model.RouteMarker;
import app.map.overlay.PlaceholderOverlay;
import app.order.OrderProvider;
import routes.RouteManager;
import app.geo.distance.GeoUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.core.content.ContextCompat;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;

import com.google.android.gms.maps.model.LatLng;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.Completable;
import io.reactivex.Flowable;

import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.TileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class TaxiMapView extends MapViewBase {
    /**
     * Zoom level captured when a double-tap zoom starts; animateZoomStep stops once the map passes
     * 1.125 times this value.
     */
    private double lastZoomBeforeTap;
    /**
     * Center of the last route given to drawRouteToPosition; centerAndZoom, centerOnRoute,
     * recenterIfMoved and formatZoomMessage read it as the camera target.
     */
    private LatLng routeCenter;
    private RotationSensor scaleDetector;
    protected MapView mapView;
    private MapListener mapEventListener;
    /**
     * Zoom target shared by two loops: the auto zoom-out in startAutoZoomOut and the stepwise
     * route fit in fitRouteToScreen/centerAndZoom.
     */
    private double targetZoom;
    private Polyline orderTrackLine;
    private Polyline releaseRouteLine;
    private Polyline sourceRouteLine;
    private Polyline trackBackgroundLine;
    private Polyline routeLine;
    private boolean userInteracted;
    /**
     * Meters between two points 380 px apart near the top of the screen; measured once by
     * addDepartureCircle, 0 meaning not measured yet.
     */
    private int screenWidthMeters;
    private Disposable zoomAnimationSubscription;
    private Handler zoomHandler;
    private Runnable zoomRunnable;
    private LatLng anchorPoint;
    private float currentZoom;
    /**
     * Pulse markers currently on the map; each one removes itself when its animator ends or is
     * canceled, and clearDepartureCircle removes whatever is left.
     */
    private final CopyOnWriteArrayList<Marker> departurePins = new CopyOnWriteArrayList<>();
    /**
     * Shading polygons added by setOverlayVisible; an empty list is how that method knows shading
     * is off.
     */
    private final List<Polygon> transparentLayers = new ArrayList<>();
    /**
     * Segments shown one by one by the source-route animation (showRouteSegment); clearTrackLines
     * removes them from the map.
     */
    private final List<Polyline> animatedTrackLines = new ArrayList<>();
    /**
     * Segments shown one by one by the order-track animation (showTrackSegment);
     * clearAnimatedTrack and clearRouteOverlays remove them.
     */
    private final List<Polyline> routeTrackLines = new ArrayList<>();
    /**
     * When false, moveCamera ignores requests; double-tap zoom and onCameraMoved clear it, and the
     * end of the zoom step loop or a 750 ms delay sets it back.
     */
    private boolean cameraEnabled = true;
    private Disposable routeDisposable;
    private Disposable sourceDisposable;
    /**
     * Gate for the order-track animation: updateOrderTrack starts a new one only while this is
     * true and sets it false when it subscribes; cancelRouteSubscription and finishAnimatedTrack
     * re-arm it.
     */
    private boolean trackPending = true;
    /**
     * Gate for the source-route animation: onTrackChanged rebuilds only while true,
     * animateRouteTrack sets it false and cancelSourceSubscription re-arms it.
     */
    private boolean routeRedrawPending = true;
    /**
     * Pinch span at the previous processed rotation event; -1 means no gesture is in progress and
     * the next event starts one.
     */
    private float initialSpan = -1.0f;
    /**
     * Track most recently passed to an animation finish step; while set, updateOrderTrack will not
     * start another order-track animation.
     */
    private RouteMarker animatedTrack;
    /**
     * Order, release and route descriptors currently drawn as static lines; a non-null value makes
     * the matching show method skip redrawing.
     */
    private RouteMarker orderTrack;
    private RouteMarker releaseTrack;
    private RouteMarker routeTrack;
    /**
     * Id of the route drawn by showRouteOverlay, compared with the selected route's id in
     * refreshOrderOverlays.
     */
    private long routeId;
    /**
     * Result of computeZoomFit: fitRouteToScreen zooms in on -1, out on 1 and stops on 0;
     * formatZoomMessage logs the same mapping.
     */
    private int zoomDirection;
    private boolean isAnimating;
    /**
     * Compared with isMarkerVisibleAtZoom in removeStaleMarkers; a kept marker whose visibility
     * differs from this flag is removed so it is rebuilt.
     */
    private boolean lastSelectedFlag;
    /**
     * Timestamp of the last rotation event that was applied; events arriving within 20 ms of it
     * are ignored.
     */
    private long lastEventTime;
    private boolean gestureHandled;
    private boolean zoomChanged;
    private int routeZoomSteps;
    /**
     * Maps each Marker on the map to the descriptor it was built from; marker animation, stale
     * checks and clearMap all use it. The initial capacity is the current crew count.
     */
    private final HashMap<Marker, MapMarkerDescriptor> markerModels = new HashMap<>(CrewsManager.getInstance().getCrews().size());

    /**
     * Builds the comma-separated id lists used only in debug log lines.
     */
    private abstract static class OverlayIdsHelper {

        /**
         * Set by listMarkerIds to the number of markers with a non-empty id; drawMarkers reads it
         * right after that call.
         */
        private static int markerCount;

        /**
         * Drops the last character, which the callers always append as a comma: "1,2," becomes
         * "1,2"; null or empty input gives "".
         */
        private static String trimLastComma(String overlayIds) {
            return TextUtils.isEmpty(overlayIds) ? "" : overlayIds.substring(0, overlayIds.length() - 1);
        }

        /**
         * Walks the overlay list in order; a marker without an id is written as "NO ID" and not
         * counted. Example: ids "1", empty and "-100" give "1,NO ID,-100" with markerCount 2.
         */
        private static String listMarkerIds(MapView mapView) {
            markerCount = 0;
            if (mapView == null) {
                return "";
            }
            StringBuilder overlayIds = new StringBuilder();
            if (mapView.getOverlayManager() != null) {
                for (Overlay mapOverlay : Collections.unmodifiableList(mapView.getOverlayManager())) {
                    if (mapOverlay instanceof Marker) {
                        Marker marker = (Marker) mapOverlay;
                        String id;
                        if (TextUtils.isEmpty(marker.getId())) {
                            id = "NO ID";
                        } else {
                            markerCount++;
                            id = marker.getId();
                        }
                        overlayIds.append(id);
                        overlayIds.append(",");
                    }
                }
                return trimLastComma(overlayIds.toString());
            }
            return "";
        }
    }

    /**
     * Only global osmdroid settings are applied here; the map view itself is inflated later by
     * initMapState.
     */
    public TaxiMapView(Context context) {
        super(context);
        configureOsmdroid();
    }

    /**
     * Writes to the process-wide osmdroid Configuration, so the user agent, the 500 ms default and
     * short animation speeds and the tile cache folder apply to every MapView in the app.
     */
    private void configureOsmdroid() {
        Configuration.getInstance().setUserAgentValue("com.example.mapclient");
        Configuration.getInstance().setAnimationSpeedDefault(500);
        Configuration.getInstance().setAnimationSpeedShort(500);
        File userDefined = getOsmCacheDir();
        if (userDefined != null) {
            Configuration.getInstance().setOsmdroidTileCache(userDefined);
        }
    }

    // Empty overlays reserve fixed layer indices for tracks and markers.
    private void addPlaceholderOverlays() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            List<Overlay> list = mapView.getOverlayManager();
            if (list != null) {
                Context context = getContext();
                // Later code inserts overlays at indices 0, 1, 3, 4 and 5; List.add(index,
                // element) throws when the index exceeds the list size, so these six entries keep
                // those inserts valid on an otherwise empty list.
                list.add(0, new PlaceholderOverlay(context));
                list.add(1, new PlaceholderOverlay(context));
                list.add(2, new PlaceholderOverlay(context));
                list.add(3, new PlaceholderOverlay(context));
                list.add(4, new PlaceholderOverlay(context));
                list.add(5, new PlaceholderOverlay(context));
            }
        }
    }

    /**
     * Returns true only when every position that has coordinates lies inside the area visible
     * above the bottom padding. Null positions or ones without coordinates are skipped; it returns
     * false when touchableMapLayer is set, the map or input is missing or empty, a corner cannot
     * be projected, or the box cannot be built.
     */
    private boolean arePositionsInView(MapGeoPosition[] positions) {
        if (touchableMapLayer) {
            return false;
        }
        if (this.mapView == null || positions == null || positions.length <= 0) {
            return false;
        }
        // The bottom corners sit mapBottomPadding above the screen bottom, so points hidden behind
        // the bottom panel count as out of view.
        Point topLeft = new Point(0, 0);
        Point topRight = new Point(ScreenUtils.getScreenWidth(), 0);
        Point bottomLeft = new Point(0, ScreenUtils.getScreenHeight() - mapBottomPadding);
        Point bottomRight = new Point(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight() - mapBottomPadding);
        IGeoPoint gpTopLeft = this.mapView.getProjection().fromPixels(topLeft.x, topLeft.y);
        IGeoPoint gpTopRight = this.mapView.getProjection().fromPixels(topRight.x, topRight.y);
        IGeoPoint gpBottomLeft = this.mapView.getProjection().fromPixels(bottomLeft.x, bottomLeft.y);
        IGeoPoint gpBottomRight = this.mapView.getProjection().fromPixels(bottomRight.x, bottomRight.y);
        // fromPixels can yield null; any missing corner makes the whole check false.
        if (gpTopLeft != null && gpTopRight != null && gpBottomLeft != null && gpBottomRight != null) {
            List<GeoPoint> points = new ArrayList<>();
            points.add(new GeoPoint(gpTopLeft));
            points.add(new GeoPoint(gpTopRight));
            points.add(new GeoPoint(gpBottomLeft));
            points.add(new GeoPoint(gpBottomRight));
            try {
                BoundingBox bBox = BoundingBox.fromGeoPoints(points);
                for (MapGeoPosition mapGeo : positions) {
                    if (mapGeo != null && mapGeo.withCoordinates() && !bBox.contains(mapGeo.getLatitude(), mapGeo.getLongitude())) {
                        return false;
                    }
                }
                return true;
            } catch (Throwable throwable) {
                Logger2.getInstance().logException(throwable);
                return false;
            }
        }
        return false;
    }

    /**
     * Adds diff to the current zoom and checks the result against [min, max], taken from
     * MapSettings when it has limits and from the MapView otherwise. Example: zoom 16.5, diff 0.6,
     * max 17 gives 17.1, so false.
     */
    private boolean canZoomBy(float diff) {
        boolean can = false;
        MapView mapView = this.mapView;
        if (mapView != null) {
            if (MapSettings.getInstance().hasZoomLimits()) {
                float min = MapSettings.getInstance().getMinZoom();
                float max = MapSettings.getInstance().getMaxZoom();
                float next = ((float) this.mapView.getZoomLevelDouble()) + diff;
                return next >= min && next <= max ? true : can;
            }
            float min = (float) this.mapView.getMinZoomLevel();
            float max = (float) this.mapView.getMaxZoomLevel();
            float next = ((float) this.mapView.getZoomLevelDouble()) + diff;
            if (next >= min && next <= max) {
                can = true;
            }
        }
        return can;
    }

    /**
     * Emits the descriptor only for enabled markers, but always returns true so the tap counts as
     * handled either way.
     */
    private boolean onMarkerTap(Marker marker, MapMarkerDescriptor descriptor, Marker clickedMarker, MapView mapView) {
        if (marker.isEnabled()) {
            this.markerClickSubject.onNext(descriptor);
        }
        return true;
    }

    /**
     * Flowable.interval counts 0, 1, 2…; shifting by one makes take(n) yield 1…n, so the final
     * tick equals the point count that isTickReached tests for.
     */
    private static Long incrementTick(Long tick) {
        return Long.valueOf(tick.longValue() + 1);
    }

    /**
     * Tick t shows the segment at index count − t: with 5 points, ticks 1…5 read indices 4…0, so
     * the line grows from the array's end towards its start. Empty slots (indices not a multiple
     * of skipStep) draw nothing. Each drawn segment is kept in routeTrackLines for later removal.
     */
    private void showTrackSegment(int animationSteps, Polyline[] segments, Long seg) {
        Polyline descriptor = segments[animationSteps - seg.intValue()];
        if (descriptor != null && this.mapView.getOverlayManager() != null) {
            this.mapView.getOverlayManager().add(1, descriptor);
            this.mapView.invalidate();
            this.routeTrackLines.add(descriptor);
        }
    }

    /**
     * Lets only the final tick through, so the finishing steps run once per animation.
     */
    private static boolean isTickReached(int animationSteps, Long seg) {
        return seg.longValue() >= animationSteps;
    }

    /**
     * Stores the finished track in animatedTrack, which blocks a new order-track animation until
     * clearRouteOverlays resets it; calls setBalancedTrack when getTrackPositions yields nothing.
     */
    private void applyOrderTrack(RouteMarker orderTrackForAnimation, Long seg) {
        this.animatedTrack = orderTrackForAnimation;
        MapGeoPosition[] orderKeyPoints = getTrackPositions(orderTrackForAnimation);
        if (orderKeyPoints == null || orderKeyPoints.length == 0) {
            setBalancedTrack(orderTrackForAnimation);
        }
    }

    /**
     * Removes every order-track segment from the overlays and empties the list; the list is
     * cleared even without a map so no stale segments stay referenced.
     */
    private void clearAnimatedTrack() {
        if (!this.routeTrackLines.isEmpty()) {
            MapView mapView = this.mapView;
            if (mapView != null) {
                List<Overlay> list = mapView.getOverlayManager();
                if (list != null) {
                    for (Polyline route : this.routeTrackLines) {
                        if (route != null) {
                            list.remove(route);
                        }
                    }
                }
                this.mapView.invalidate();
            }
        }
        // Cleared unconditionally so the next animation starts with an empty list.
        this.routeTrackLines.clear();
    }

    /**
     * Final step of the order-track animation: re-arms trackPending, draws the whole track as one
     * polyline through showOrderTrack, then removes the per-segment lines.
     */
    private void finishAnimatedTrack(RouteMarker orderTrackForAnimation, Long seg) {
        this.trackPending = true;
        showOrderTrack(orderTrackForAnimation);
        clearAnimatedTrack();
    }

    /**
     * Called from onPause: unregisters the scroll listener, detaches the tile provider and takes
     * the static order-track line off the map.
     */
    private void releaseMapListeners() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.removeMapListener(this.mapEventListener);
            this.mapView.getTileProvider().detach();
            if (this.orderTrackLine != null && this.mapView.getOverlayManager() != null) {
                this.mapView.getOverlayManager().remove(this.orderTrackLine);
            }
        }
    }

    /**
     * Same 0-based to 1-based shift as incrementTick, for the source-route stream.
     */
    private static Long incrementTickRepeat(Long tick) {
        return Long.valueOf(tick.longValue() + 1);
    }

    /**
     * Same index scheme as showTrackSegment (tick t shows index count − t), but the segments go
     * into animatedTrackLines so clearTrackLines owns them.
     */
    private void showRouteSegment(int animationSteps, Polyline[] segments, Long seg) {
        Polyline descriptor = segments[animationSteps - seg.intValue()];
        if (descriptor != null && this.mapView.getOverlayManager() != null) {
            this.mapView.getOverlayManager().add(1, descriptor);
            this.mapView.invalidate();
            this.animatedTrackLines.add(descriptor);
        }
    }

    /**
     * Passes only the last tick of the source-route stream.
     */
    private static boolean isTickAtLeast(int animationSteps, Long seg) {
        return seg.longValue() >= animationSteps;
    }

    /**
     * After the last segment and a further 1 s, clears the drawn segments and starts
     * animateRouteTrack again, so the source route keeps redrawing in a loop until
     * cancelSourceSubscription disposes the current round.
     */
    private void applyRouteTrack(RouteMarker sourceRouteTrackForAnimation, Long seg) {
        this.animatedTrack = sourceRouteTrackForAnimation;
        clearTrackLines();
        MapGeoPosition[] orderKeyPoints = getTrackPositions(sourceRouteTrackForAnimation);
        if (orderKeyPoints == null || orderKeyPoints.length == 0) {
            setBalancedTrack(sourceRouteTrackForAnimation);
        }
        animateRouteTrack(sourceRouteTrackForAnimation);
    }

    /**
     * Turns a vertical pixel count into degrees: pixels times TileSystem.GroundResolution (meters
     * per pixel at this latitude and zoom) gives meters, which GeoBoundsFactory converts. Returns
     * 0 for no map, a null position or zero pixels.
     */
    private double pixelsToLatitudeDelta(MapGeoPosition mapGeoPosition, int pixelsAmount) {
        if (this.mapView != null && mapGeoPosition != null && pixelsAmount != 0) {
            return GeoBoundsFactory.metersToLongitudeDegrees((int) (pixelsAmount * TileSystem.GroundResolution(mapGeoPosition.getLatitude(), this.mapView.getZoomLevelDouble())), mapGeoPosition.getLatitude());
        }
        return 0.0d;
    }

    /**
     * Terminal consumer of the source-route stream; all work happens in the doOnNext steps before
     * it.
     */
    private static void ignoreTick(Long seg) {
    }

    /**
     * On API 29 and above the tiles go to an "osmdroid" folder in the app cache, created if
     * missing; null when it cannot be created, which leaves the configured cache unchanged. Older
     * versions keep osmdroid's configured cache.
     */
    private File getOsmCacheDir() {
        if (Build.VERSION.SDK_INT >= 29) {
            File dir = new File(getContext().getCacheDir(), "osmdroid");
            boolean available = true;
            if (!dir.exists()) {
                available = dir.mkdir();
            }
            if (available) {
                return dir;
            }
            return null;
        }
        return Configuration.getInstance().getOsmdroidTileCache();
    }

    /**
     * Runs on each animator frame: copies the interpolated LatLng into the hop, stores the hop and
     * position on the descriptor so an interrupted animation can resume from the last drawn point,
     * then moves the pin and the marker. Redraws only when the marker actually moved.
     */
    private void onMarkerAnimationUpdate(KeyPoint hopPoint, MapMarkerDescriptor newDescriptor, Marker marker, ValueAnimator animator) {
        if (animator.getAnimatedValue() instanceof LatLng) {
            LatLng latLng = (LatLng) animator.getAnimatedValue();
            if (latLng != null) {
                if (hopPoint != null) {
                    hopPoint.setLatLng(latLng);
                }
                if (newDescriptor != null) {
                    newDescriptor.setCurrentKeyPoint(hopPoint);
                    if (hopPoint != null && hopPoint.getLatLng() != null) {
                        newDescriptor.setPosition(hopPoint.getLatLng());
                    }
                }
                setPinPosition(latLng.latitude, latLng.longitude);
                if (setMarkerPosition(marker, new GeoPoint(latLng.latitude, latLng.longitude))) {
                    this.mapView.invalidate();
                }
            }
        }
    }

    /**
     * Flat, centered marker with no info window; returns null before the map exists.
     */
    private PulseMarker createPulseMarker(Drawable pulseMarkerDrawable, GeoPoint p) {
        if (this.mapView == null) {
            return null;
        }
        PulseMarker pulseMarker = new PulseMarker(this.mapView);
        pulseMarker.setInfoWindow(null);
        pulseMarker.setFlat(true);
        pulseMarker.setIcon(pulseMarkerDrawable);
        pulseMarker.setPosition(p);
        pulseMarker.setAnchor(0.5f, 0.5f);
        return pulseMarker;
    }

    /**
     * Runs 500 ms after initMapState. Placeholders go in before anything else inserts by index;
     * tile source, zoom limits, listeners and detectors are set before initMapState of the base
     * class, and the listener hears onMapLoaded only once the map is fully set up.
     */
    private void initMapView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_osm, this, true);
        MapView mapView = findViewById(R.id.osm_map_view);
        this.mapView = mapView;
        mapView.setMultiTouchControls(true);
        this.mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        // Must come before any overlay is inserted at a fixed index.
        addPlaceholderOverlays();
        centerOnTrackStart();
        applyTileSource(this.mapView);
        applyZoomLimits();
        initMapListener();
        initScaleDetector();
        initGestureDetector();
        super.initMapState();
        MapViewBase.MapViewListener mapViewListener = this.listener;
        if (mapViewListener != null) {
            mapViewListener.onMapLoaded();
        }
    }

    /**
     * Builds an unplaced Marker for a descriptor; the id is the marker type as text, which
     * removeStaleMarkers and findMarkerFor parse back into a number. Returns null for a null
     * descriptor, no map or repository, or any exception.
     */
    private Marker createMarker(final MapMarkerDescriptor mapMarker) {
        if (mapMarker != null) {
            try {
                if (this.mapView != null && this.mapView.getRepository() != null) {
                    Marker marker = new Marker(this.mapView);
                    marker.setInfoWindow(null);
                    marker.setFlat(true);
                    if (mapMarker.getMarkerType() != null) {
                        // A click listener is attached only when the type is known; markers
                        // without a type ignore taps here.
                        marker.setId(mapMarker.getMarkerType().toString());
                        marker.setOnMarkerClickListener((clickedMarker, clickedMapView) -> onMarkerTap(marker, mapMarker, clickedMarker, clickedMapView));
                    }
                    marker.setIcon(createMarkerDrawable(mapMarker));
                    // Special markers are anchored three quarters down the icon, all others at the
                    // icon center.
                    if (!isSpecialMarker(mapMarker)) {
                        marker.setAnchor(0.5f, 0.5f);
                    } else {
                        marker.setAnchor(0.5f, 0.75f);
                    }
                    return marker;
                }
            } catch (Throwable throwable) {
                Logger2.getInstance().logException(throwable);
            }
        }
        return null;
    }

    private void advanceMarkerAnimation(Marker marker) {
        animateMarkerMove(marker);
    }

    /**
     * Draws the icon with the marker's zoom-visibility flag, trims it with BitmapUtils.trim and
     * wraps it for osmdroid.
     */
    private Drawable createMarkerDrawable(MapMarkerDescriptor mapMarker) {
        Bitmap markerBitmapCut = BitmapUtils.trim(createMarkerBitmap(mapMarker, isMarkerVisibleAtZoom(mapMarker)));
        return new BitmapDrawable(getResources(), markerBitmapCut);
    }

    /**
     * Posted 750 ms after onCameraMoved, matching that method's camera animation length.
     */
    private void enableCameraMove() {
        this.cameraEnabled = true;
    }

    /**
     * Stops the order-track animation and re-arms trackPending so updateOrderTrack can start a new
     * one.
     */
    private void cancelRouteSubscription() {
        Disposable disposable = this.routeDisposable;
        if (disposable != null) {
            disposable.dispose();
            this.routeDisposable = null;
        }
        this.trackPending = true;
    }

    /**
     * Each frame adds 2 px to the pulse size and redraws the round marker tinted with the
     * animator's current Integer value, at alpha 0.75.
     */
    private void onPulseFrame(PulseMarker pulseMarker, ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        pulseMarker.setPulseSize(pulseMarker.getPulseSize() + 2);
        pulseMarker.setIcon(createRoundMarker(value, pulseMarker.getPulseSize()));
        pulseMarker.setAlpha(0.75f);
        View view = this.mapView;
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * Stops the source-route animation and re-arms routeRedrawPending so onTrackChanged may
     * rebuild it.
     */
    private void cancelSourceSubscription() {
        Disposable disposable = this.sourceDisposable;
        if (disposable != null) {
            disposable.dispose();
            this.sourceDisposable = null;
        }
        this.routeRedrawPending = true;
    }

    /**
     * Called every 5 ms by startZoomAnimation. Each step raises the zoom by 0.02, capped at the
     * requested zoom, and recenters so the anchor stays put; it stops once the zoom reaches 1.125
     * times the starting zoom or the next step would reach the request. Example: from 16 with
     * request 19, about 100 steps end near zoom 18.
     */
    private void animateZoomStep(float zoom, LatLng clickPointGeo, boolean touchMode, Long seg) {
        MapView mapView = this.mapView;
        // Both stop conditions are checked before doing any work, so a finished animation falls
        // through to the disposal below.
        if (mapView != null && mapView.getZoomLevelDouble() < this.lastZoomBeforeTap * 1.125d) {
            double nextZoom = this.mapView.getZoomLevelDouble() + 0.02f;
            double requestedZoom = zoom;
            if (nextZoom < requestedZoom) {
                // The recentering uses a zoom slightly offset from the one set below; touchMode
                // keeps the touched point under the finger, otherwise the pin offset is applied.
                float stepZoom = (float) this.mapView.getZoomLevelDouble() + 0.01f;
                MapGeoPosition centerPosition = new MapGeoPosition();
                centerPosition.setLatitude(clickPointGeo.latitude);
                centerPosition.setLongitude(clickPointGeo.longitude);
                MapGeoPosition adjustedPosition;
                if (touchMode) {
                    adjustedPosition = offsetPositionForTouch(centerPosition, stepZoom - 0.0027f);
                } else {
                    adjustedPosition = offsetPositionForPin(centerPosition, (double) stepZoom - 0.0027f, false);
                }
                GeoPoint centerPoint = new GeoPoint(adjustedPosition.getLatitude(), adjustedPosition.getLongitude());
                double nextZoom2 = this.mapView.getZoomLevelDouble() + 0.02f;
                this.mapView.getController().setCenter(centerPoint);
                this.mapView.getController().setZoom((float) Math.min(nextZoom2, requestedZoom));
                return;
            }
        }
        // Reached only from the running subscription, so zoomAnimationSubscription is set here;
        // disposing it ends the loop and camera moves are allowed again.
        if (this.mapView != null) {
            this.zoomAnimationSubscription.dispose();
            this.cameraEnabled = true;
        }
    }

    /**
     * Moves the camera back to routeCenter when the view has drifted from it. Pin mode is switched
     * off around the moveCamera call so the route center itself, not a pin-offset point, becomes
     * the center.
     */
    private void recenterIfMoved() {
        if (this.mapView != null) {
            MapGeoPosition currentPosition = new MapGeoPosition();
            MapGeoPosition routeCenterPosition = new MapGeoPosition(this.routeCenter.latitude, this.routeCenter.longitude);
            currentPosition.setLatitude(this.mapView.getMapCenter().getLatitude());
            currentPosition.setLongitude(this.mapView.getMapCenter().getLongitude());
            if (!currentPosition.approximatelyEquals(routeCenterPosition)) {
                boolean wasCentered = this.pinModeEnabled;
                this.pinModeEnabled = false;
                moveCamera(routeCenterPosition, true);
                this.pinModeEnabled = wasCentered;
            }
        }
    }

    /**
     * Waits delayMs on the io scheduler, then calls animateMarkerMove on the main thread; the
     * timer is kept in compositeDisposable so the base class can cancel it, and errors are only
     * logged.
     */
    private void delayMarkerAdvance(final Marker marker, long delayMs) {
        Disposable markerDisposable = Completable.timer(delayMs, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> advanceMarkerAnimation(marker), Logger2.getInstance()::logException);
        this.compositeDisposable.add(markerDisposable);
    }

    /**
     * Shifts routeCenter with onPositionDrawn so the route sits in the middle of the area above
     * the bottom padding, then animates there.
     */
    private void centerOnRoute() {
        if (this.mapView != null) {
            MapGeoPosition center = new MapGeoPosition(this.routeCenter.latitude, this.routeCenter.longitude);
            onPositionDrawn(center);
            GeoPoint centerPoint = new GeoPoint(center.getLatitude(), center.getLongitude());
            this.mapView.getController().animateTo(centerPoint);
        }
    }

    /**
     * Finds the first descriptor whose type equals the marker id. It counts as the same unless the
     * highlight state differs, or, for a descriptor on a key point, the positions rounded to 5
     * decimals differ (55.123456 becomes 55.12346). A null position or non-positive latitude or
     * longitude skips those checks and counts as the same. No match gives false.
     */
    private boolean isSameMarkerInList(List<MapMarkerDescriptor> markerDescriptions, int seqNumber, Marker mapMarker, MapMarkerDescriptor mapMarkerDescriptor) {
        if (markerDescriptions != null && mapMarker != null && mapMarker.getPosition() != null && mapMarkerDescriptor != null) {
            LatLng googleNew = new LatLng(NumberUtils.round(mapMarker.getPosition().getLatitude(), 5), NumberUtils.round(mapMarker.getPosition().getLongitude(), 5));
            for (MapMarkerDescriptor marker : markerDescriptions) {
                if (marker != null && marker.getMarkerType() != null && marker.getMarkerType().equals(seqNumber)) {
                    if (marker.getPosition() != null && marker.getPosition().latitude > 0.0d && marker.getPosition().longitude > 0.0d) {
                        // A change of highlight in either direction forces a rebuild so the icon
                        // is redrawn.
                        if (marker.isHighlighted() && !mapMarkerDescriptor.isHighlighted() || !marker.isHighlighted() && mapMarkerDescriptor.isHighlighted()) {
                            return false;
                        }
                        // Only markers parked on a key point are compared by position; moving
                        // markers are moved by animation instead.
                        if (marker.isOnKeyPoint()) {
                            LatLng googleOld = new LatLng(NumberUtils.round(marker.getPosition().latitude, 5), NumberUtils.round(marker.getPosition().longitude, 5));
                            return googleOld.equals(googleNew);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called when the gesture ends so the next pinch takes a fresh initial span and anchor.
     */
    private void resetZoomTracking() {
        this.initialSpan = -1.0f;
        this.anchorPoint = null;
    }

    /**
     * Returns whether the marker was moved, so callers redraw only in that case.
     */
    private boolean setMarkerPosition(Marker marker, GeoPoint p) {
        if (marker != null && p != null && this.mapView != null) {
            marker.setPosition(p);
            return true;
        }
        return false;
    }

    /**
     * One step of the route fit: applies targetZoom at the padding-adjusted routeCenter and logs
     * the direction.
     */
    private void centerAndZoom() {
        if (this.mapView != null) {
            MapGeoPosition mapGeo = new MapGeoPosition(this.routeCenter.latitude, this.routeCenter.longitude);
            onPositionDrawn(mapGeo);
            GeoPoint geoPoint = new GeoPoint(mapGeo.getLatitude(), mapGeo.getLongitude());
            this.mapView.getController().setCenter(geoPoint);
            this.mapView.getController().setZoom(this.targetZoom);
            Logger2.getInstance().debugWithTag(TaxiMapView.class, "MAP_ZOOM", formatZoomMessage(this.targetZoom));
        }
    }

    /**
     * Sets the first center from mapInitialPosition before zoom limits and tiles are applied.
     */
    private void centerOnTrackStart() {
        if (this.mapInitialPosition != null && this.mapView != null) {
            GeoPoint geoPoint = new GeoPoint(this.mapInitialPosition.getLatitude(), this.mapInitialPosition.getLongitude());
            this.mapView.getController().setCenter(geoPoint);
        }
    }

    /**
     * Draws the order track piece by piece while no crew is assigned, arrived or on route and the
     * path is non-empty; otherwise it cancels and removes all order-track drawing. A new animation
     * starts only while trackPending is set, the map exists and no animatedTrack is held; in any
     * other case it returns without changes.
     */
    private void updateOrderTrack(final RouteMarker orderTrack) {
        if (orderTrack != null && orderTrack.getPath() != null && (orderTrack.getPath() == null || orderTrack.getPath().length != 0)
                && !isCrewAssigned() && !isCrewArrived()
                && !isCrewOnRoute()) {
            // trackPending and animatedTrack keep a second animation from starting while one runs
            // or its result is still shown.
            if (this.trackPending && this.mapView != null && this.animatedTrack == null) {
                if (orderTrack.getSegments() == null) {
                    setBalancedOrderTrack(orderTrack);
                }
                MapGeoPosition[] routePositions = getRoutePositionsOrNull(orderTrack);
                if (arePositionsInView(routePositions)) {
                    // Segments are shown from the array's end backwards, so reversing a route that
                    // is already in view makes the drawing start at its first point instead of its
                    // last.
                    CollectionUtils.reverse(routePositions);
                }
                if (routePositions != null && routePositions.length > 1) {
                    int geoPositionsCount = routePositions.length;
                    // Long tracks are split into at most about a hundred segments drawn one by one.
                    int skipStep;
                    if (geoPositionsCount > 100) {
                        skipStep = Math.max(1, geoPositionsCount / 100);
                    } else {
                        skipStep = 1;
                    }
                    // With more than 100 points each filled slot holds skipStep+1 points: 250
                    // points give skipStep 2, a 500-slot array and filled slots 0, 2…248, with
                    // neighboring segments sharing an end point. copyOfRange pads past the end
                    // with nulls, which the coordinate check drops.
                    int animationSteps = geoPositionsCount * skipStep;
                    final Polyline[] segments = new Polyline[animationSteps];
                    for (int i = 0; i < geoPositionsCount; i += skipStep) {
                        MapGeoPosition[] routeSegmentPositions = Arrays.copyOfRange(routePositions, i, i + skipStep + 1);
                        if (routeSegmentPositions.length > 0) {
                            List<GeoPoint> points = new ArrayList<>(routeSegmentPositions.length);
                            for (MapGeoPosition position : routeSegmentPositions) {
                                if (position != null && position.withCoordinates()) {
                                    points.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                                }
                            }
                            Polyline polyline = new Polyline();
                            polyline.setPoints(points);
                            polyline.getOutlinePaint().setStrokeWidth(orderTrack.getStandardWidth());
                            polyline.getOutlinePaint().setColor(orderTrack.getColor());
                            polyline.setInfoWindow(null);
                            segments[i] = polyline;
                        }
                    }
                    // Only reached with at least two positions, so this always holds here.
                    if (animationSteps > 0) {
                        this.trackPending = false;
                        // The per-segment delay comes from calculateZoomPadding with the point
                        // count.
                        long stepDelayMs = calculateZoomPadding(routePositions.length, true);
                        // take emits count ticks, mapped to 1…count; onBackpressureDrop discards
                        // ticks if the main thread falls behind; the filter passes only the last
                        // one, which after 1 s hands over to applyOrderTrack and
                        // finishAnimatedTrack.
                        this.routeDisposable = Flowable.interval(stepDelayMs, TimeUnit.MILLISECONDS).take(geoPositionsCount)
                                .map(tick -> incrementTick(tick)).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(tick -> showTrackSegment(geoPositionsCount, segments, tick))
                                .filter(tick -> isTickReached(geoPositionsCount, tick)).delay(1000L, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread()).doOnNext(tick -> applyOrderTrack(orderTrack, tick))
                                .subscribe(tick -> finishAnimatedTrack(orderTrack, tick), Logger2.getInstance()::logException);
                    }
                }
            }
            return;
        }
        // Crew busy or no usable path: stop the animation, remove its segments and the static
        // line, and forget the drawn track.
        cancelRouteSubscription();
        clearRouteOverlays();
        this.mapView.getOverlays().remove(this.orderTrackLine);
        this.orderTrack = null;
        this.orderTrackLine = null;
    }

    /**
     * Records the current zoom and reports whether it moved across level 14 from previousZoom.
     * Example: 13.5 to 14.2 gives true; a zoom of exactly 14 counts as neither side.
     */
    private boolean hasCrossedZoomThreshold() {
        float newZoom = (float) this.mapView.getZoomLevelDouble();
        this.currentZoom = newZoom;
        float previousZoom = this.previousZoom;
        return previousZoom < 14.0f && newZoom > 14.0f || previousZoom > 14.0f && newZoom < 14.0f;
    }

    /**
     * Draws the whole track once in the animation background color as a base under the growing
     * segments; skipped while a background line already exists.
     */
    private void showBackgroundTrack(RouteMarker orderTrack) {
        if (this.trackBackgroundLine == null && orderTrack != null && this.mapView != null) {
            if (orderTrack.getSegments() == null) {
                setBalancedTrack(orderTrack);
            }
            MapGeoPosition[] orderKeyPoints = getTrackPositions(orderTrack);
            if (orderKeyPoints != null && orderKeyPoints.length > 0) {
                List<GeoPoint> points = new ArrayList<>(orderKeyPoints.length);
                for (MapGeoPosition position : orderKeyPoints) {
                    if (position != null) {
                        points.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                    }
                }
                this.trackBackgroundLine = new Polyline();
                this.trackBackgroundLine.setPoints(points);
                this.trackBackgroundLine.getOutlinePaint().setStrokeWidth(orderTrack.getStandardWidth());
                this.trackBackgroundLine.getOutlinePaint().setColor(getAnimTrackBackgroundColor());
                this.trackBackgroundLine.setInfoWindow(null);
                this.mapView.getOverlayManager().add(1, this.trackBackgroundLine);
            }
            if (this.mapView.getOverlayManager() != null) {
                this.mapView.invalidate();
            }
        }
    }

    /**
     * Like clearAnimatedTrack, but also drops animatedTrack so updateOrderTrack may animate again.
     */
    private void clearRouteOverlays() {
        if (!this.routeTrackLines.isEmpty()) {
            MapView mapView = this.mapView;
            if (mapView != null) {
                List<Overlay> list = mapView.getOverlayManager();
                if (list != null) {
                    for (Polyline route : this.routeTrackLines) {
                        if (route != null) {
                            list.remove(route);
                        }
                    }
                }
                this.mapView.invalidate();
            }
        }
        this.routeTrackLines.clear();
        this.animatedTrack = null;
    }

    /**
     * Animates the route to the source address with the same segment scheme as updateOrderTrack,
     * but without reversal and with segments in animatedTrackLines. The finish step calls
     * applyRouteTrack, which clears and restarts this method, giving a repeating draw.
     */
    private void animateRouteTrack(final RouteMarker sourceRouteTrack) {
        if (sourceRouteTrack != null) {
            if (sourceRouteTrack.getSegments() == null) {
                setBalancedTrack(sourceRouteTrack);
            }
            MapGeoPosition[] orderKeyPoints = getTrackPositions(sourceRouteTrack);
            if (orderKeyPoints != null && orderKeyPoints.length > 0 && this.mapView != null) {
                this.routeRedrawPending = false;
                int geoPositionsCount = orderKeyPoints.length;
                int skipStep = 1;
                if (geoPositionsCount > 100) {
                    skipStep = Math.max(1, geoPositionsCount / 100);
                }
                int animationSteps = geoPositionsCount * skipStep;
                final Polyline[] segments = new Polyline[animationSteps];
                for (int i = 0; i < geoPositionsCount; i += skipStep) {
                    MapGeoPosition[] routeSegmentPositions = Arrays.copyOfRange(orderKeyPoints, i, i + skipStep + 1);
                    if (routeSegmentPositions.length > 0) {
                        List<GeoPoint> points = new ArrayList<>(routeSegmentPositions.length);
                        for (MapGeoPosition position : routeSegmentPositions) {
                            if (position != null && position.withCoordinates()) {
                                points.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                            }
                        }
                        Polyline polyline = new Polyline();
                        polyline.setPoints(points);
                        polyline.getOutlinePaint().setStrokeWidth(sourceRouteTrack.getStandardWidth());
                        polyline.getOutlinePaint().setColor(sourceRouteTrack.getColor());
                        polyline.setInfoWindow(null);
                        segments[i] = polyline;
                    }
                }
                if (animationSteps > 0) {
                    long stepDelayMs = calculateZoomPadding(orderKeyPoints.length, false);
                    // Same stream shape as the order track: count ticks, last tick plus 1 s, then
                    // a restart through applyRouteTrack.
                    this.sourceDisposable = Flowable.interval(stepDelayMs, TimeUnit.MILLISECONDS).take(geoPositionsCount)
                            .map(tick -> incrementTickRepeat(tick)).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(tick -> showRouteSegment(geoPositionsCount, segments, tick))
                            .filter(tick -> isTickAtLeast(geoPositionsCount, tick)).delay(1000L, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread()).doOnNext(tick -> applyRouteTrack(sourceRouteTrack, tick))
                            .subscribe(tick -> ignoreTick(tick), Logger2.getInstance()::logException);
                }
            }
        }
    }

    /**
     * The field is reset only when the line was actually removed from a live overlay list.
     */
    private void removeBackgroundTrack() {
        MapView mapView = this.mapView;
        if (mapView != null && this.trackBackgroundLine != null) {
            List<Overlay> list = mapView.getOverlayManager();
            if (list != null) {
                list.remove(this.trackBackgroundLine);
                this.trackBackgroundLine = null;
            }
        }
    }

    /**
     * Draws the full order path as one line at overlay index 1; skipped while an order track is
     * shown or when isRouteDrawable is false. orderTrack is set only when a line was created.
     */
    private void showOrderTrack(RouteMarker orderTrack) {
        if (this.mapView != null && this.orderTrack == null && isRouteDrawable()) {
            MapGeoPosition[] positions = orderTrack.getPath();
            if (positions != null && positions.length > 0 && this.mapView != null) {
                List<GeoPoint> points = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position != null) {
                        points.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                    }
                }
                this.orderTrackLine = new Polyline();
                this.orderTrackLine.setPoints(points);
                this.orderTrackLine.getOutlinePaint().setStrokeWidth(orderTrack.getStandardWidth());
                this.orderTrackLine.getOutlinePaint().setColor(orderTrack.getColor());
                this.orderTrackLine.setInfoWindow(null);
                this.mapView.getOverlayManager().add(1, this.orderTrackLine);
                this.orderTrack = orderTrack;
            }
            if (this.mapView != null && this.mapView.getOverlayManager() != null) {
                this.mapView.invalidate();
            }
        }
    }

    /**
     * Removes the source-route segments and empties their list, even when no map exists.
     */
    private void clearTrackLines() {
        if (!this.animatedTrackLines.isEmpty()) {
            MapView mapView = this.mapView;
            if (mapView != null) {
                List<Overlay> list = mapView.getOverlayManager();
                if (list != null) {
                    for (Polyline route : this.animatedTrackLines) {
                        if (route != null) {
                            list.remove(route);
                        }
                    }
                }
                this.mapView.invalidate();
            }
        }
        this.animatedTrackLines.clear();
    }

    /**
     * Static release-route line at overlay index 1… index 3; a null argument throws inside the try
     * and is only logged.
     */
    private void showReleaseRoute(RouteMarker releaseTrackForRoute) {
        if (this.mapView != null && this.releaseTrack == null) {
            try {
                MapGeoPosition[] positions = releaseTrackForRoute.getPath();
                if (positions != null && positions.length > 0 && this.mapView != null) {
                    List<GeoPoint> points = new ArrayList<>(positions.length);
                    for (MapGeoPosition position : positions) {
                        if (position != null) {
                            points.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                        }
                    }
                    this.releaseRouteLine = new Polyline();
                    this.releaseRouteLine.setPoints(points);
                    this.releaseRouteLine.getOutlinePaint().setStrokeWidth(releaseTrackForRoute.getStandardWidth());
                    this.releaseRouteLine.getOutlinePaint().setColor(releaseTrackForRoute.getColor());
                    this.releaseRouteLine.setInfoWindow(null);
                    this.mapView.getOverlayManager().add(3, this.releaseRouteLine);
                    this.releaseTrack = releaseTrackForRoute;
                }
                if (this.mapView != null && this.mapView.getOverlayManager() != null) {
                    this.mapView.invalidate();
                }
            } catch (Exception ex) {
                Logger2.getInstance().logException(ex);
            }
        }
    }

    /**
     * Removes the selected-route line drawn by showRouteOverlay; routeTrack is reset whenever a
     * map exists, even if the overlay list is null.
     */
    private void clearSourceRoute() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            List<Overlay> list = mapView.getOverlayManager();
            if (list != null) {
                Polyline line = this.routeLine;
                if (line != null) {
                    list.remove(line);
                    this.routeLine = null;
                }
            }
            this.routeTrack = null;
        }
    }

    /**
     * Projects the last touch event's pixel position to a coordinate; null without a touch event,
     * a map or a projection result.
     */
    private LatLng getClickPoint() {
        MotionEvent motionEvent = this.lastTouchEvent;
        LatLng geoPoint = null;
        if (motionEvent != null) {
            Point pixels = new Point();
            pixels.x = (int) this.lastTouchEvent.getX();
            pixels.y = (int) this.lastTouchEvent.getY();
            MapView mapView = this.mapView;
            if (mapView != null) {
                IGeoPoint touchGeoPoint = mapView.getProjection().fromPixels(pixels.x, pixels.y);
                if (touchGeoPoint != null) {
                    geoPoint = new LatLng(touchGeoPoint.getLatitude(), touchGeoPoint.getLongitude());
                }
            }
        }
        return geoPoint;
    }

    /**
     * Upper bound for the route fit: MapSettings when it defines limits, else 21.
     */
    private double getMaxZoomLevel() {
        if (MapSettings.getInstance().hasZoomLimits()) {
            return MapSettings.getInstance().getMaxZoom();
        }
        return 21.0d;
    }

    /**
     * Lower bound for the route fit: MapSettings when it defines limits, else 4.
     */
    private double getMinZoomLevel() {
        if (MapSettings.getInstance().hasZoomLimits()) {
            return MapSettings.getInstance().getMinZoom();
        }
        return 4.0d;
    }

    /**
     * Measures the ground distance between two points 190 px left and right of the screen's
     * horizontal center on the top row, using Location.distanceBetween; 0 without a map.
     */
    private float getScreenWidthInMeters() {
        if (this.mapView != null) {
            Point screenLeftPoint = new Point((ScreenUtils.getScreenWidth() / 2) - 190, 0);
            Point screenRightPoint = new Point((ScreenUtils.getScreenWidth() / 2) + 190, 0);
            Projection projection = this.mapView.getProjection();
            IGeoPoint geoStartPoint = projection.fromPixels(screenLeftPoint.x, screenLeftPoint.y);
            IGeoPoint geoFinishPoint = projection.fromPixels(screenRightPoint.x, screenRightPoint.y);
            float[] distanceMeters = new float[1];
            Location.distanceBetween(geoStartPoint.getLatitude(), geoStartPoint.getLongitude(), geoFinishPoint.getLatitude(), geoFinishPoint.getLongitude(), distanceMeters);
            return distanceMeters[0];
        }
        return 0.0f;
    }

    /**
     * Selected route line at overlay index 4 in the route color; remembers the route id so
     * refreshOrderOverlays can spot a different selection.
     */
    private void showRouteOverlay(RouteMarker routeTrackForRoute) {
        if (this.mapView != null && this.routeTrack == null) {
            MapGeoPosition[] positions = routeTrackForRoute.getPath();
            if (positions != null && positions.length > 0 && this.mapView != null) {
                List<GeoPoint> points = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position != null) {
                        points.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                    }
                }
                this.routeLine = new Polyline();
                this.routeLine.setPoints(points);
                this.routeLine.getOutlinePaint().setStrokeWidth(routeTrackForRoute.getStandardWidth());
                this.routeLine.getOutlinePaint().setColor(routeTrackForRoute.getRouteColor());
                this.routeLine.setInfoWindow(null);
                this.mapView.getOverlayManager().add(4, this.routeLine);
                this.routeTrack = routeTrackForRoute;
                this.routeId = routeTrackForRoute.getRouteId();
            }
            if (this.mapView != null && this.mapView.getOverlayManager() != null) {
                this.mapView.invalidate();
            }
        }
    }

    /**
     * Replaces any running double-tap zoom, records the starting zoom, then calls animateZoomStep
     * every 5 ms after a 100 ms delay. A null click point starts nothing.
     */
    private void startZoomAnimation(final LatLng clickPointGeo, final float zoom, final boolean touchMode) {
        Disposable disposable = this.zoomAnimationSubscription;
        if (disposable != null && !disposable.isDisposed()) {
            this.zoomAnimationSubscription.dispose();
        }
        MapView mapView = this.mapView;
        if (mapView != null) {
            this.lastZoomBeforeTap = mapView.getZoomLevelDouble();
        }
        if (clickPointGeo == null) {
            return;
        }
        // The subscription runs until animateZoomStep disposes it or onResume or the next call
        // replaces it.
        this.zoomAnimationSubscription = Flowable.interval(100L, 5L, TimeUnit.MILLISECONDS).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> animateZoomStep(zoom, clickPointGeo, touchMode, tick));
    }

    /**
     * Animated tracks are rebuilt only while routeRedrawPending is set: old segments, the route
     * line and the subscription go first (which re-arms the flag), then the base line and
     * animation are drawn. Tracks that are not animated are drawn as a static line.
     */
    private void onTrackChanged(RouteMarker sourceRouteTrackForAnimation) {
        if (sourceRouteTrackForAnimation.isAnimated()) {
            if (this.routeRedrawPending) {
                clearTrackLines();
                clearSourceRoute();
                cancelSourceSubscription();
                setBalancedTrack(sourceRouteTrackForAnimation);
                showBackgroundTrack(sourceRouteTrackForAnimation);
                animateRouteTrack(sourceRouteTrackForAnimation);
            }
        } else {
            showSourceTrack(sourceRouteTrackForAnimation);
        }
    }

    /**
     * Moves one marker over one hop: takeNextPoint gives the start, the queue head (peeked, not
     * removed) gives the end. The icon is redrawn rotated to the hop's stored rotation, or the
     * computed bearing when that is -1, with the selection layer when selectable. Equal endpoints
     * just park the marker and wait; otherwise a linear ValueAnimator interpolates the LatLng and
     * its listeners chain the next hop.
     */
    private void animateMarkerMove(final Marker marker) {
        final KeyPoint lastHop = takeNextPoint(marker);
        if (lastHop == null) {
            return;
        }
        final MapMarkerDescriptor newDescriptor = this.markerModels.get(marker);
        if (newDescriptor == null) {
            return;
        }
        Queue<KeyPoint> mapPoints = newDescriptor.getKeyPoints();
        if (mapPoints.isEmpty()) {
            return;
        }
        KeyPoint nextHop = mapPoints.peek();
        if (nextHop == null || !nextHop.withCoordinates()) {
            return;
        }
        // -1 means the key point has no usable rotation, so the bearing between the two positions
        // is used.
        float validRotation = lastHop.getValidRotation(nextHop);
        float markerRotation = validRotation == -1.0f ? new BearingCalculator().calculateBearing(lastHop.getLatLng(), nextHop.getLatLng()) : validRotation;
        Bitmap bm = createMarkerBitmap(CrewMarkerFactory.getFallbackIconId(), markerRotation, newDescriptor);
        if (isMarkerSelectable(newDescriptor)) {
            Bitmap layer = getSelectionBitmap();
            if (layer != null) {
                bm = BitmapUtils.overlay(bm, layer);
            }
        }
        marker.setIcon(new BitmapDrawable(getResources(), bm));
        // A leftover time from an interrupted hop wins over the planned one. Example: a 3000 ms
        // hop cut off after 1200 ms stores 1800, and the restart runs 1800 ms from the last drawn
        // point.
        long speedMs = lastHop.getActualDuration() != 0 ? lastHop.getActualDuration() : lastHop.getDuration();
        ValueAnimator markerAnimator = ValueAnimator.ofObject(new BearingCalculator.MarkerRotationEvaluator(), lastHop.getLatLng(), nextHop.getLatLng());
        // A stationary hop still takes its duration: the marker is parked and the next hop starts
        // after speedMs through the timer.
        if (lastHop.sameCoordinates(nextHop)) {
            setMarkerPoint(marker, lastHop.getLatLng());
            if (newDescriptor.getMarkerType().intValue() == 1) {
                Logger2.getInstance().debugWithTag(TaxiMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", lastHop.getLatLng().toString(), Long.valueOf(speedMs)));
            }
            newDescriptor.setCurrentKeyPoint(null);
            delayMarkerAdvance(marker, speedMs);
            return;
        }
        if (newDescriptor.getMarkerType().intValue() == 1) {
            Logger2.getInstance().debugWithTag(TaxiMapView.class, "MARKERS_ANIM", String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue", lastHop.getLatLng().toString(), nextHop.getLatLng().toString(), Long.valueOf(speedMs), Integer.valueOf(mapPoints.size())));
        }
        // Linear timing keeps the marker's speed constant across the hop.
        markerAnimator.setDuration(speedMs);
        markerAnimator.setInterpolator(linearInterpolator);
        markerAnimator.addUpdateListener(createMarkerUpdateListener(marker, lastHop, newDescriptor));
        markerAnimator.addListener(createMarkerAnimatorListener(marker, lastHop, nextHop, speedMs, markerAnimator, newDescriptor, mapPoints));
        this.markerAnimators.add(markerAnimator);
        markerAnimator.start();
    }

    /**
     * Moves the marker and redraws the map only when the move happened.
     */
    private void setMarkerPoint(Marker marker, LatLng p) {
        if (marker != null && p != null && setMarkerPosition(marker, new GeoPoint(p.latitude, p.longitude))) {
            View view = this.mapView;
            if (view != null) {
                view.invalidate();
            }
        }
    }

    /**
     * Every 2 s, while the user has not touched the map, animates to the position at targetZoom
     * over 250 ms. For a ripple with one address it then lowers targetZoom by 0.01 and repeats
     * until the zoom is 13 or less; example: from 15 that is 200 rounds, about 400 s. Otherwise
     * the loop ends and isAnimating is cleared.
     */
    private void startAutoZoomOut(final MapGeoPosition a) {
        finishZoomAnimation();
        this.zoomHandler = new Handler();
        this.zoomRunnable = new Runnable() {
            @Override
            public void run() {
                if (TaxiMapView.this.mapView != null && TaxiMapView.this.isNotUserInteracted()) {
                    GeoPoint p = new GeoPoint(a.getLatitude(), a.getLongitude());
                    TaxiMapView.this.mapView.getController().animateTo(p, TaxiMapView.this.targetZoom, 250L);
                    // The zoom-out continues only above 13 and only for a ripple with a single
                    // address.
                    if (TaxiMapView.this.targetZoom > 13.0d && TaxiMapView.this.isRippleWithSingleAddress()) {
                        TaxiMapView.this.targetZoom -= 0.01f;
                        if (TaxiMapView.this.zoomHandler != null) {
                            TaxiMapView.this.zoomHandler.postDelayed(this, 2000L);
                        }
                    } else if (TaxiMapView.this.zoomHandler != null) {
                        TaxiMapView.this.zoomHandler.removeCallbacks(this);
                        TaxiMapView.this.isAnimating = false;
                    }
                }
            }
        };
        this.zoomHandler.postDelayed(this.zoomRunnable, 2000L);
    }

    /**
     * Static line for the route to the source address at overlay index 1; skipped while
     * sourceTrack is set.
     */
    private void showSourceTrack(RouteMarker sourceTrackForRoute) {
        if (this.mapView != null && this.sourceTrack == null) {
            MapGeoPosition[] positions = sourceTrackForRoute.getPath();
            if (positions != null && positions.length > 0 && this.mapView != null) {
                List<GeoPoint> points = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position != null) {
                        points.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                    }
                }
                this.sourceRouteLine = new Polyline();
                this.sourceRouteLine.setPoints(points);
                this.sourceRouteLine.getOutlinePaint().setStrokeWidth(sourceTrackForRoute.getStandardWidth());
                this.sourceRouteLine.getOutlinePaint().setColor(sourceTrackForRoute.getColor());
                this.sourceRouteLine.setInfoWindow(null);
                this.mapView.getOverlayManager().add(1, this.sourceRouteLine);
                this.sourceTrack = sourceTrackForRoute;
            }
            if (this.mapView != null && this.mapView.getOverlayManager() != null) {
                this.mapView.invalidate();
            }
        }
    }

    /**
     * Keeps the stored descriptor object, which carries the animation's current key point, and
     * only gives it the new key-point queue; the new descriptor is not stored.
     */
    private void updateMarkerModel(Marker marker, MapMarkerDescriptor newDescriptor) {
        MapMarkerDescriptor oldMarker = this.markerModels.get(marker);
        if (oldMarker != null && oldMarker != newDescriptor) {
            oldMarker.setKeyPoints(newDescriptor.getKeyPoints());
        }
    }

    /**
     * Ends the route-fit loop: clears its pending work, clears isAnimating and touchableMapLayer,
     * recenters on the route in order history when asked, and notifies when the zoom crossed level
     * 14.
     */
    private void finishZoom(Handler zoomHandler, Runnable zoomRunnable, boolean recenterMap) {
        zoomHandler.removeCallbacksAndMessages(zoomRunnable);
        this.isAnimating = false;
        touchableMapLayer = false;
        if (recenterMap && this.routeCenter != null && this.markersDisplayingType == MapLayer.ORDERS_HISTORY) {
            recenterIfMoved();
        }
        Logger2.getInstance().debugWithTag(TaxiMapView.class, "MAP_ZOOM", "zoom ok");
        if (hasCrossedZoomThreshold()) {
            this.zoomChanged = true;
            notifyZoomChanged();
        }
    }

    /**
     * Removes markers that no longer match the new descriptors. Empty ids and ids that do not
     * parse as numbers are left alone, id 0 is always kept, a positive id is kept while a
     * same-type descriptor matches and its visibility still equals lastSelectedFlag, and each
     * negative id has its own rule below. Removed markers also leave markerModels. A null list
     * does nothing.
     */
    private void removeStaleMarkers(List<MapMarkerDescriptor> markerDescriptions) {
        List<Marker> markersToRemove = new ArrayList<>();
        StringBuilder markerRemovedList = new StringBuilder();
        if (markerDescriptions != null) {
            MapView mapView = this.mapView;
            if (mapView != null && mapView.getOverlays() != null) {
                for (Overlay mapOverlay : Collections.unmodifiableList(this.mapView.getOverlays())) {
                    if (mapOverlay instanceof Marker) {
                        Marker mapMarker = (Marker) mapOverlay;
                        if (TextUtils.isEmpty(mapMarker.getId())) {
                            continue;
                        }
                        try {
                            int seqNumber = Integer.parseInt(mapMarker.getId());
                            // Positive ids that fail isSameMarkerInList skip this block and are
                            // removed at the end of the try.
                            if (seqNumber <= 0 || isSameMarkerInList(markerDescriptions, seqNumber, mapMarker, this.markerModels.get(mapMarker))) {
                                if (seqNumber > 0) {
                                    boolean markerIsVisible = isMarkerVisibleAtZoom(this.markerModels.get(mapMarker));
                                    if (this.lastSelectedFlag == markerIsVisible) {
                                        continue;
                                    }
                                } else {
                                    if (seqNumber >= 0) {
                                        continue;
                                    }
                                    // Stored and incoming descriptor with the same negative type,
                                    // compared by the rules below.
                                    MapMarkerDescriptor oldMarker = this.markerModels.get(mapMarker);
                                    MapMarkerDescriptor newMarker = findMarkerById(seqNumber, markerDescriptions);
                                    // Id -108 is kept only on the STOPS_BUSES_ADDRESSES layer
                                    // while its stored descriptor is still in the list.
                                    if (seqNumber != -108) {
                                        // Id -105 is removed once when RoadEventsManager asks for
                                        // a refresh (the request is cleared here); otherwise it is
                                        // kept while it has no stored descriptor or isInTimeRange
                                        // accepts its start and end dates.
                                        if (seqNumber != -105) {
                                            switch (seqNumber) {
                                                // Id -103 is removed on any layer outside the five
                                                // listed; on those it is removed when isSameMarker
                                                // fails or its visibility differs from
                                                // lastSelectedFlag, so either condition alone
                                                // removes it.
                                                case -103: {
                                                    MapLayer markerType = this.markersDisplayingType;
                                                    if (markerType != MapLayer.MAIN_SCREEN_CREWS
                                                            && markerType != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                                            && markerType != MapLayer.RIPPLE_ANIMATION
                                                            && markerType != MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                                            && markerType != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                                        break;
                                                    }
                                                    if (!isSameMarker(oldMarker, newMarker)) {
                                                        markersToRemove.add(mapMarker);
                                                    }
                                                    boolean markerIsVisible = isMarkerVisibleAtZoom(oldMarker);
                                                    if (this.lastSelectedFlag != markerIsVisible) {
                                                        break;
                                                    }
                                                    continue;
                                                }
                                                // Id -102 is removed when its stored descriptor has
                                                // left the list or the new descriptor's position
                                                // differs from the stored one.
                                                case -102:
                                                    if (!containsMarker(markerDescriptions, oldMarker)
                                                            || oldMarker != null && newMarker != null && !BearingCalculator.isSameLocation(newMarker.getPosition(), oldMarker.getPosition())) {
                                                        break;
                                                    }
                                                    continue;
                                                // Id -101: on MAIN_SCREEN_CREWS kept exactly when
                                                // isSameMarker holds; on PRE_SCREEN_CREWS or any
                                                // layer outside the four listed, removed; on those
                                                // four, the same rule as -103.
                                                case -101: {
                                                    MapLayer markerType = this.markersDisplayingType;
                                                    if (markerType == MapLayer.MAIN_SCREEN_CREWS) {
                                                        if (!isSameMarker(oldMarker, newMarker)) {
                                                            break;
                                                        }
                                                        continue;
                                                    }
                                                    if (markerType == MapLayer.PRE_SCREEN_CREWS || markerType != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                                            && markerType != MapLayer.RIPPLE_ANIMATION
                                                            && markerType != MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                                            && markerType != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                                        break;
                                                    }
                                                    if (!isSameMarker(oldMarker, newMarker)) {
                                                        markersToRemove.add(mapMarker);
                                                    }
                                                    boolean markerIsVisible = isMarkerVisibleAtZoom(oldMarker);
                                                    if (this.lastSelectedFlag != markerIsVisible) {
                                                        break;
                                                    }
                                                    continue;
                                                }
                                                // Id -100 is removed when its free state changed or
                                                // isSameMarker fails; on MAIN_SCREEN_CREWS it is
                                                // kept only with equal non-null tag ids, on layers
                                                // outside the four listed it is kept, and on those
                                                // four the -103 rule applies.
                                                case -100: {
                                                    if (newMarker != null && oldMarker != null && oldMarker.isFree() != newMarker.isFree()) {
                                                        markersToRemove.add(mapMarker);
                                                    }
                                                    if (!isSameMarker(oldMarker, newMarker)) {
                                                        break;
                                                    }
                                                    MapLayer markerType = this.markersDisplayingType;
                                                    if (markerType == MapLayer.MAIN_SCREEN_CREWS) {
                                                        Integer tagNew = getMarkerTagId(newMarker);
                                                        Integer tagOld = getMarkerTagId(oldMarker);
                                                        if (tagNew == null || tagOld == null || !tagNew.equals(tagOld)) {
                                                            break;
                                                        }
                                                        continue;
                                                    }
                                                    if (markerType != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                                            && markerType != MapLayer.RIPPLE_ANIMATION
                                                            && markerType != MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                                            && markerType != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                                        continue;
                                                    }
                                                    if (!isSameMarker(oldMarker, newMarker)) {
                                                        markersToRemove.add(mapMarker);
                                                    }
                                                    boolean markerIsVisible = isMarkerVisibleAtZoom(oldMarker);
                                                    if (this.lastSelectedFlag != markerIsVisible) {
                                                        break;
                                                    }
                                                    continue;
                                                }
                                                // Any other negative id is kept.
                                                default:
                                                    continue;
                                            }
                                        } else if (RoadEventsManager.getInstance().isRefreshRequired()) {
                                            // Clearing the flag here makes only this pass rebuild
                                            // the road-event markers.
                                            RoadEventsManager.getInstance().setRefreshRequired(false);
                                        } else if (oldMarker == null || isInTimeRange(oldMarker.getStartDate(), oldMarker.getEndDate())) {
                                            continue;
                                        }
                                    } else if (this.markersDisplayingType == MapLayer.STOPS_BUSES_ADDRESSES && containsMarker(markerDescriptions, oldMarker)) {
                                        continue;
                                    }
                                }
                            }
                            // Every path that did not continue ends here and marks the marker for
                            // removal.
                            markersToRemove.add(mapMarker);
                        } catch (NumberFormatException ex) {
                            Logger2.getInstance().logException(ex);
                        }
                    }
                }
            }
            // Removal happens after the walk so the overlay list is not changed while it is being
            // read.
            Iterator<Marker> it = markersToRemove.iterator();
            while (it.hasNext()) {
                Marker markerForRemove = it.next();
                if (this.mapView.getOverlays() != null) {
                    this.mapView.getOverlays().remove(markerForRemove);
                    this.markerModels.remove(markerForRemove);
                    markerRemovedList.append(markerForRemove.getId());
                    markerRemovedList.append(",");
                }
            }
            Logger2.getInstance().debugWithTag(TaxiMapView.class, "MARKERS", String.format(Locale.US, "Markers removed (%1$d): %2$s", Integer.valueOf(markersToRemove.size()), OverlayIdsHelper.trimLastComma(markerRemovedList.toString())));
        }
    }

    /**
     * Android calls onAnimationEnd after a cancel too, so that callback handles both: a run
     * shorter than planned is treated as interrupted, a full run moves on to the next hop. The
     * animator always leaves markerAnimators.
     */
    private Animator.AnimatorListener createMarkerAnimatorListener(final Marker marker, final KeyPoint hopPoint, final KeyPoint nextHop, final long speedMs, final ValueAnimator markerAnimator, final MapMarkerDescriptor newDescriptor, final Queue<KeyPoint> mapPoints) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (newDescriptor.getMarkerType().intValue() == 1) {
                    Logger2.getInstance().debugWithTag(TaxiMapView.class, "MARKERS_ANIM", "animation start");
                }
                hopPoint.setStartTimestamp(System.currentTimeMillis());
                hopPoint.setActualDuration(0L);
            }

            // Example: a 3000 ms hop ended after 1200 ms stores 1800 ms and keeps this hop as
            // current, so the next animateMarkerMove resumes it.
            @Override
            public void onAnimationEnd(Animator animation) {
                // Elapsed time since onAnimationStart stamped the hop.
                long animationTime = System.currentTimeMillis() - hopPoint.getStartTimestamp();
                if (animationTime < speedMs) {
                    if (newDescriptor.getMarkerType().intValue() == 1) {
                        Logger2.getInstance().debugWithTag(TaxiMapView.class, "MARKERS_ANIM", "animation canceled");
                    }
                    hopPoint.setActualDuration(Math.max(speedMs - animationTime, 0L));
                    newDescriptor.setCurrentKeyPoint(hopPoint);
                } else {
                    if (newDescriptor.getMarkerType().intValue() == 1) {
                        Logger2.getInstance().debugWithTag(TaxiMapView.class, "MARKERS_ANIM", "animation finished");
                    }
                    // More points queued: drop the current hop and chain the next one at once; the
                    // queue empty: park on the hop's end point.
                    if (!mapPoints.isEmpty()) {
                        newDescriptor.setCurrentKeyPoint(null);
                        TaxiMapView.this.animateMarkerMove(marker);
                    } else {
                        newDescriptor.setCurrentKeyPoint(nextHop);
                    }
                }
                TaxiMapView.this.markerAnimators.remove(markerAnimator);
            }
        };
    }

    /**
     * Removes each drawn line (order track, release route, source route, animated track, selected
     * route) once it no longer matches the current order or route state.
     */
    private void refreshOrderOverlays() {
        if (this.mapView != null) {
            OrderProvider orderProvider = OrderProvider.getInstance();
            CreatedOrder cachedOrder = orderProvider.getActiveOrder();
            MapGeoPosition[] orderRoute;
            // The active order's track, else the preliminary track held by the provider.
            if (cachedOrder != null) {
                orderRoute = cachedOrder.getTrack();
            } else {
                orderRoute = orderProvider.getTrackFromPreliminary();
            }
            boolean cachedOrderAddressesChanged = cachedOrder != null && cachedOrder.isAddressesChanged();
            // Removes the order track when its data is gone or changed, when the order's state changed,
            // once a crew is busy or a route to the source exists, and on the pre-screen or edit
            // layers.
            if (this.orderTrackLine != null && this.orderTrack != null
                    && (orderRoute == null || orderRoute.length == 0 || !orderProvider.isSameTrack(this.orderTrack.getPath(), orderRoute) || cachedOrderAddressesChanged || shouldShowMarkers())
                    || (isCrewAssigned() || isCrewArrived() || isCrewOnRoute()
                    || cachedOrder != null && cachedOrder.getRouteToSourceAddress() != null && cachedOrder.getRouteToSourceAddress().length > 0)
                    || this.markersDisplayingType == MapLayer.PRE_SCREEN_CREWS || this.markersDisplayingType == MapLayer.ORDER_EDIT) {
                cancelRouteSubscription();
                clearAnimatedTrack();
                this.mapView.getOverlays().remove(this.orderTrackLine);
                this.orderTrack = null;
                this.orderTrackLine = null;
            }
            MapGeoPosition[] orderToReleaseRoute;
            if (cachedOrder != null) {
                orderToReleaseRoute = cachedOrder.getRouteToReleasePoint(false);
            } else {
                orderToReleaseRoute = null;
            }
            boolean arePointsChanged = cachedOrder != null && cachedOrder.isReleasePointChanged();
            // The release-route line goes when the order lost that route, its release point
            // changed or the route differs from the drawn one.
            if (this.releaseTrack != null && this.releaseRouteLine != null && (orderToReleaseRoute == null || orderToReleaseRoute.length == 0 || arePointsChanged
                    || !orderProvider.isSameTrack(this.releaseTrack.getPath(), orderToReleaseRoute))) {
                this.mapView.getOverlays().remove(this.releaseRouteLine);
                this.releaseTrack = null;
                this.releaseRouteLine = null;
            }
            MapGeoPosition[] routeToSourceAddress;
            if (cachedOrder != null) {
                routeToSourceAddress = cachedOrder.getRouteToSourceAddress();
            } else {
                routeToSourceAddress = null;
            }
            // The source-route line goes when the route is missing or different, or on the
            // ORDER_EDIT and CHAT layers.
            if (this.sourceTrack != null && this.sourceRouteLine != null && (routeToSourceAddress == null || routeToSourceAddress.length == 0
                    || !orderProvider.isSameTrack(this.sourceTrack.getPath(), routeToSourceAddress)
                    || this.markersDisplayingType == MapLayer.ORDER_EDIT || this.markersDisplayingType == MapLayer.CHAT)) {
                this.mapView.getOverlays().remove(this.sourceRouteLine);
                this.sourceTrack = null;
                this.sourceRouteLine = null;
            }
            // With an active order, the animated source route and its base line go when order
            // tracking is off, the route is empty, or it differs from the one being animated.
            if (cachedOrder != null && (!OrderProvider.getInstance().isOrderTrackingEnabled() || cachedOrder.getRouteToSourceAddress() == null
                    || cachedOrder.getRouteToSourceAddress().length == 0
                    || (this.animatedTrack != null && !orderProvider.isSameTrack(this.animatedTrack.getPath(), cachedOrder.getRouteToSourceAddress())))) {
                clearTrackLines();
                cancelSourceSubscription();
                removeBackgroundTrack();
                this.animatedTrack = null;
            }
            // The selected-route line goes when routes are hidden, the layer is not
            // STOPS_BUSES_ADDRESSES or another route is selected; no selection counts as id 0.
            if (this.routeTrack != null && this.routeLine != null) {
                Route route = RouteManager.getInstance().getSelectedRoute();
                long routeId = route != null ? route.getId() : 0L;
                if (this.routeTrack != null && (!RouteManager.getInstance().isRouteShown() || this.markersDisplayingType != MapLayer.STOPS_BUSES_ADDRESSES || routeId != this.routeId)) {
                    clearSourceRoute();
                }
            }
        }
    }

    /**
     * Binds the per-frame update to this marker, hop and descriptor.
     */
    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(final Marker marker, final KeyPoint hopPoint, final MapMarkerDescriptor newDescriptor) {
        return animator -> onMarkerAnimationUpdate(hopPoint, newDescriptor, marker, animator);
    }

    /**
     * Picks the point the next hop starts from. With at most one queued point there is no hop:
     * positive types are parked on their position and null is returned. Otherwise the descriptor's
     * current key point (set after an interruption) wins; else the queue head is removed. Example:
     * queue [A, B, C] with no current point returns A and leaves [B, C] for animateMarkerMove to
     * peek B.
     */
    private KeyPoint takeNextPoint(Marker mapMarker) {
        if (mapMarker == null) {
            return null;
        }
        MapMarkerDescriptor mapModel = this.markerModels.get(mapMarker);
        if (mapModel == null) {
            return null;
        }
        if (mapModel.getMarkerType() == null) {
            return null;
        }
        // Negative types are snapped to their descriptor position before any hop.
        if (mapModel.getMarkerType().intValue() < 0) {
            setMarkerPoint(mapMarker, mapModel.getPosition());
        }
        Queue<KeyPoint> mapPoints = mapModel.getKeyPoints();
        if (mapPoints.size() <= 1) {
            if (mapModel.getMarkerType().intValue() > 0) {
                setMarkerPoint(mapMarker, mapModel.getPosition());
                if (mapModel.getMarkerType().intValue() == 1) {
                    Logger2.getInstance().debugWithTag(TaxiMapView.class, "MARKERS_ANIM", String.format("static0 %s", mapModel.getPosition().toString()));
                }
            }
            return null;
        }
        KeyPoint nextPoint = mapModel.getCurrentKeyPoint();
        if (nextPoint != null && nextPoint.withCoordinates()) {
            return nextPoint;
        }
        return mapPoints.poll();
    }

    /**
     * -1 logs zoom in, 1 zoom out, anything else "zoom ok"; routeCenter must be set for the first
     * two.
     */
    private String formatZoomMessage(double zoomLevel) {
        int direction = this.zoomDirection;
        if (direction == -1) {
            return String.format(Locale.ENGLISH, "zoom in %1$.2f center lat. %2$.6f center lon. %3$.6f", Double.valueOf(zoomLevel), Double.valueOf(this.routeCenter.latitude), Double.valueOf(this.routeCenter.longitude));
        }
        if (direction == 1) {
            return String.format(Locale.ENGLISH, "zoom out %1$.2f center lat. %2$.6f center lon. %3$.6f", Double.valueOf(zoomLevel), Double.valueOf(this.routeCenter.latitude), Double.valueOf(this.routeCenter.longitude));
        }
        return "zoom ok";
    }

    /**
     * Finds the drawn marker for a descriptor, first match in overlay order. Positive ids match by
     * type; negative ids match by type for special descriptors and otherwise by the stored
     * descriptor's location; id 0 never matches. Ids that do not parse are logged and skipped.
     */
    private Marker findMarkerFor(MapMarkerDescriptor descriptor) {
        if (descriptor != null) {
            MapView mapView = this.mapView;
            if (mapView != null && mapView.getOverlays() != null) {
                for (Overlay mapOverlay : Collections.unmodifiableList(this.mapView.getOverlays())) {
                    if (mapOverlay instanceof Marker) {
                        Marker marker = (Marker) mapOverlay;
                        if (TextUtils.isEmpty(marker.getId())) {
                            continue;
                        }
                        try {
                            int seqNumber = Integer.parseInt(marker.getId());
                            MapMarkerDescriptor oldModel = this.markerModels.get(marker);
                            if (seqNumber > 0) {
                                if (descriptor.getMarkerType() != null && descriptor.getMarkerType().equals(seqNumber)) {
                                    return marker;
                                }
                                continue;
                            }
                            // Non-special negative markers have no unique id, so position decides
                            // which marker a descriptor belongs to.
                            if (seqNumber < 0) {
                                if (isSpecialMarker(descriptor)) {
                                    if (descriptor.getMarkerType() != null && descriptor.getMarkerType().equals(seqNumber)) {
                                        return marker;
                                    }
                                    continue;
                                }
                                if (seqNumber == -102) {
                                    if (oldModel != null && BearingCalculator.isSameLocation(descriptor.getPosition(), oldModel.getPosition())) {
                                        return marker;
                                    }
                                    continue;
                                }
                                LatLng location = descriptor.getPosition();
                                if (oldModel != null && BearingCalculator.isSameLocation(location, oldModel.getPosition())) {
                                    return marker;
                                }
                            }
                        } catch (NumberFormatException ex) {
                            Logger2.getInstance().logException(ex);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fills a rectangle with the transparent-layer color and no outline, and records it in
     * transparentLayers so setOverlayVisible can remove it; null without a map or on failure.
     */
    private Polygon addBoundsPolygon(BoundingBox bboxWithHoles) {
        if (this.mapView != null) {
            try {
                List<IGeoPoint> geoPoints = Polygon.pointsAsRect(bboxWithHoles);
                List<GeoPoint> points = new ArrayList<>();
                for (IGeoPoint geo : geoPoints) {
                    points.add(new GeoPoint(geo.getLatitude(), geo.getLongitude()));
                }
                Polygon transparentLayer = new Polygon(this.mapView);
                transparentLayer.setPoints(points);
                transparentLayer.getFillPaint().setColor(ContextCompat.getColor(getContext(), R.color.gis_transparent_layer));
                transparentLayer.getOutlinePaint().setStrokeWidth(0.0f);
                transparentLayer.setInfoWindow(null);
                this.transparentLayers.add(transparentLayer);
                return transparentLayer;
            } catch (Exception ex) {
                Logger2.getInstance().logException(ex);
                return null;
            }
        }
        return null;
    }

    /**
     * Projects the four extreme route points to pixels and hands compareBounds the route's pixel
     * height and width with two padded screen sizes; fitRouteToScreen reads -1 as zoom in, 1 as
     * zoom out and 0 as fitted. Example: height 1600, bottom padding 500, long padding 80 give
     * heights 920 and 940.
     */
    private int computeZoomFit(LatLng northPoint, LatLng southPoint, LatLng eastPoint, LatLng westPoint) {
        if (northPoint != null && southPoint != null && eastPoint != null && westPoint != null && this.mapView != null) {
            GeoPoint north = new GeoPoint(northPoint.latitude, northPoint.longitude);
            GeoPoint south = new GeoPoint(southPoint.latitude, southPoint.longitude);
            GeoPoint east = new GeoPoint(eastPoint.latitude, eastPoint.longitude);
            GeoPoint west = new GeoPoint(westPoint.latitude, westPoint.longitude);
            Point northScreenValue = new Point();
            Point southScreenValue = new Point();
            Point westScreenValue = new Point();
            Point eastScreenValue = new Point();
            Projection projection = this.mapView.getProjection();
            projection.toPixels(north, northScreenValue);
            projection.toPixels(south, southScreenValue);
            projection.toPixels(west, westScreenValue);
            projection.toPixels(east, eastScreenValue);
            int longPadding = LONG_MAP_PADDING;
            double mapHeight = Math.max(getHeight() - (mapBottomPadding + longPadding * 2), 0.0d);
            int standardPadding = STANDARD_MAP_PADDING;
            double mapWidth = Math.max(getWidth() - standardPadding * 2, 0.0d);
            return compareBounds(Math.max(getHeight() - (mapBottomPadding + longPadding + 100), 0.0d), mapHeight,
                    Math.max(getWidth() - standardPadding, 0), mapWidth,
                    Math.max(southScreenValue.y - northScreenValue.y, 0.0d), Math.max(eastScreenValue.x - westScreenValue.x, 0.0d));
        }
        return 0;
    }

    /**
     * Tints the round_marker drawable with the color and draws it as a size×size bitmap; null when
     * the drawable or tint is missing.
     */
    private Drawable createRoundMarker(int color, int size) {
        Drawable roundMarker = ContextCompat.getDrawable(getContext(), R.drawable.round_marker);
        if (roundMarker != null) {
            Drawable iconDrawable = BitmapUtils.tint(roundMarker, color);
            if (iconDrawable != null) {
                Bitmap bmPin = BitmapUtils.toBitmap(iconDrawable, size, size);
                return new BitmapDrawable(getResources(), bmPin);
            }
        }
        return null;
    }

    /**
     * Zoom change as the log base π of the span ratio. Example: span 100 to 110 gives ln 1.1 / ln
     * π ≈ 0.095 / 1.145 ≈ 0.083 zoom levels.
     */
    private float zoomDeltaFromScale(float scale, float initialSpan) {
        return (float) (Math.log(scale / initialSpan) / Math.log(3.141592653589793d));
    }

    /**
     * Pinch zoom: each rotation event adds an incremental zoom delta to currentZoom and recenters
     * on an anchor fixed at the gesture's start, the view center in pin mode or the touch midpoint
     * otherwise. onReset clears the tracking and ends the gesture.
     */
    private void initScaleDetector() {
        this.scaleDetector = new RotationSensor(new RotationSensor.Listener() {
            @Override
            public void onReset() {
                TaxiMapView.this.resetZoomTracking();
                TaxiMapView.this.onGestureFinished();
            }

            @Override
            public void onRotation(RotationSensor.RotationEvent event) {
                if (TaxiMapView.this.mapView != null) {
                    try {
                        // Events closer than 20 ms to the last applied one are dropped.
                        if (event.getTimestamp() - TaxiMapView.this.lastEventTime >= 20L) {
                            // First event of a gesture: remember its span and start from the map's
                            // real zoom.
                            if (TaxiMapView.this.initialSpan == -1.0f) {
                                TaxiMapView.this.initialSpan = event.getValue();
                                TaxiMapView.this.currentZoom = (float) TaxiMapView.this.mapView.getZoomLevelDouble();
                            }
                            TaxiMapView.this.lastEventTime = event.getTimestamp();
                            // getCenterLatLng(true) is non-null in center mode; otherwise the
                            // touch midpoint becomes the anchor.
                            LatLng centerPoint = TaxiMapView.this.getCenterLatLng(true);
                            LatLng clickPoint = TaxiMapView.this.getMapCurrentPoint();
                            float delta = TaxiMapView.this.zoomDeltaFromScale(event.getValue(), TaxiMapView.this.initialSpan);
                            TaxiMapView.this.currentZoom += delta;
                            if (centerPoint != null) {
                                if (TaxiMapView.this.anchorPoint == null) {
                                    TaxiMapView.this.anchorPoint = centerPoint;
                                }
                                if (TaxiMapView.this.anchorPoint != null) {
                                    MapGeoPosition anchorPosition = new MapGeoPosition();
                                    anchorPosition.setLatitude(TaxiMapView.this.anchorPoint.latitude);
                                    anchorPosition.setLongitude(TaxiMapView.this.anchorPoint.longitude);
                                    MapGeoPosition newPinPosition = TaxiMapView.this.offsetPositionForPin(anchorPosition, TaxiMapView.this.currentZoom - 0.0027f, false);
                                    GeoPoint newCenterPoint = new GeoPoint(newPinPosition.getLatitude(), newPinPosition.getLongitude());
                                    // Changes under 0.01 or beyond the zoom bounds are not applied
                                    // to the map.
                                    if (TaxiMapView.this.mapView != null && TaxiMapView.this.canZoomBy(delta) && (delta > 0.01f || delta < -0.01f)) {
                                        TaxiMapView.this.mapView.getController().setCenter(newCenterPoint);
                                        TaxiMapView.this.mapView.getController().setZoom(TaxiMapView.this.currentZoom);
                                    }
                                }
                            } else if (TaxiMapView.this.mapView != null) {
                                // Touch mode keeps the point under the fingers fixed through
                                // offsetPositionForTouch.
                                if (TaxiMapView.this.anchorPoint == null && clickPoint != null) {
                                    TaxiMapView.this.anchorPoint = clickPoint;
                                }
                                if (TaxiMapView.this.anchorPoint != null) {
                                    MapGeoPosition anchorPosition = new MapGeoPosition();
                                    anchorPosition.setLatitude(TaxiMapView.this.anchorPoint.latitude);
                                    anchorPosition.setLongitude(TaxiMapView.this.anchorPoint.longitude);
                                    MapGeoPosition newCenterPosition = TaxiMapView.this.offsetPositionForTouch(anchorPosition, TaxiMapView.this.currentZoom - 0.0027f);
                                    GeoPoint newCenterPoint = new GeoPoint(newCenterPosition.getLatitude(), newCenterPosition.getLongitude());
                                    if (TaxiMapView.this.canZoomBy(delta) && (delta > 0.01f || delta < -0.01f)) {
                                        TaxiMapView.this.mapView.getController().setCenter(newCenterPoint);
                                        TaxiMapView.this.mapView.getController().setZoom(TaxiMapView.this.currentZoom);
                                    }
                                }
                            }
                            TaxiMapView.this.gestureHandled = false;
                            // The new span becomes the base, so every delta is relative to the
                            // previous event rather than the gesture start.
                            TaxiMapView.this.initialSpan = event.getValue();
                        }
                    } catch (Throwable throwable) {
                        Logger2.getInstance().logException(throwable);
                    }
                }
            }
        });
    }

    /**
     * Double-tap zooms towards MapSettings' max zoom, around the view center when
     * getCenterLatLng(false) gives one and around the tap otherwise; camera moves stay blocked
     * until the step loop ends.
     */
    private void initGestureDetector() {
        this.gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                LatLng centerPoint = TaxiMapView.this.getCenterLatLng(false);
                LatLng clickPoint = TaxiMapView.this.getClickPoint();
                int zoom = MapSettings.getInstance().getMaxZoom();
                TaxiMapView.this.cameraEnabled = false;
                TaxiMapView.this.startZoomAnimation(centerPoint != null ? centerPoint : clickPoint, zoom, centerPoint == null);
                TaxiMapView.this.gestureHandled = false;
                return true;
            }
        });
    }

    /**
     * Standard OpenStreetMap tiles, then the tile cache settings are applied.
     */
    protected void applyTileSource(MapView mapView) {
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        resetTileProvider();
    }

    /**
     * Feeds createMarkerBitmap's visibility flag. Positive markers on the ripple layer with an
     * active order of at least two track points are visible below zoom 14 (13.9 truncates to 13:
     * true; 14.0: false). Types -100, -101 and -103 are visible on ORDERS_HISTORY_DETAIL.
     * Everything else gives false.
     */
    protected boolean isMarkerVisibleAtZoom(MapMarkerDescriptor mapMarker) {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (mapMarker != null && this.mapView != null) {
            if (mapMarker.getMarkerType().intValue() > 0 && order != null && order.getTrack() != null && order.getTrack().length > 1) {
                MapLayer mapLayer = this.markersDisplayingType;
                if (mapLayer != null && mapLayer == MapLayer.RIPPLE_ANIMATION) {
                    MapView mapView = this.mapView;
                    if (mapView != null) {
                        // The int cast truncates the zoom before comparing.
                        return (int) mapView.getZoomLevelDouble() < 14;
                    }
                }
            }
            // Reached also by positive markers that did not take the zoom branch.
            if ((mapMarker.getMarkerType().intValue() == -100 || mapMarker.getMarkerType().intValue() == -103 || mapMarker.getMarkerType().intValue() == -101)
                    && this.markersDisplayingType == MapLayer.ORDERS_HISTORY_DETAIL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a pulsing circle at the active order's departure address at overlay index 4 and starts
     * its 6 s animation; nothing happens without a map, an order or usable coordinates.
     */
    @Override
    public void addDepartureCircle() {
        if (this.mapView == null) {
            return;
        }
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order == null) {
            return;
        }
        AddressAfterCreating departureAddress = order.getDepartureAddress();
        // An address without coordinates is replaced by a copy given the city center.
        if (departureAddress != null && !departureAddress.withCoordinates()) {
            departureAddress = new AddressAfterCreating(departureAddress);
            setCityCenterAddress(departureAddress);
        }
        if (departureAddress == null || !departureAddress.withCoordinates()) {
            return;
        }
        this.departurePosition = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());
        GeoPoint p = new GeoPoint(departureAddress.getLatitude(), departureAddress.getLongitude());
        // Measured only the first time.
        if (this.screenWidthMeters == 0) {
            this.screenWidthMeters = (int) getScreenWidthInMeters();
        }
        PulseMarker pulseMarker = createPulseMarker(createRoundMarker(this.startCircleColor, 10), p);
        this.departurePins.add(pulseMarker);
        if (this.mapView.getOverlayManager() != null) {
            this.mapView.getOverlayManager().add(4, pulseMarker);
        }
        this.mapView.invalidate();
        if (pulseMarker != null) {
            startPulseAnimation(pulseMarker);
        }
    }

    /**
     * Centers the map on a position; requests are ignored while cameraEnabled is false, without a
     * map or for positions without coordinates. In create-order display, animation also needs
     * createOrderAnimationEnabled.
     */
    @Override
    public void moveCamera(MapGeoPosition moveCameraTo, boolean fullAnimated) {
        if (this.cameraEnabled && this.mapView != null && moveCameraTo != null && moveCameraTo.withCoordinates()) {
            if (this.displayType == MapViewBase.DisplayType.CREATE_ORDER) {
                fullAnimated &= this.createOrderAnimationEnabled;
            }
            GeoPoint center;
            // In pin mode, except on the ripple and departure-with-crews layers, the target is
            // shifted so the pin, not the view center, lands on the position.
            if (this.pinModeEnabled && this.markersDisplayingType != MapLayer.RIPPLE_ANIMATION && this.markersDisplayingType != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                MapGeoPosition pinPositionByCenter = offsetPositionForPin(moveCameraTo, this.mapView.getZoomLevelDouble(), false);
                center = new GeoPoint(pinPositionByCenter.getLatitude(), pinPositionByCenter.getLongitude());
            } else {
                center = new GeoPoint(moveCameraTo.getLatitude(), moveCameraTo.getLongitude());
            }
            IMapController mapController = this.mapView.getController();
            if (fullAnimated) {
                mapController.animateTo(center);
            } else {
                mapController.setCenter(center);
            }
        }
    }

    /**
     * Chooses the target zoom (MapSettings' zoom when asked, else the current one). Above 13 it
     * starts the auto zoom-out loop, which moves the camera 2 s later, but only if the user has
     * not touched the map; at 13 or less it moves at once.
     */
    @Override
    public void animateCamera(MapGeoPosition moveCameraTo, boolean zoom) {
        MapView mapView = this.mapView;
        if (mapView == null) {
            return;
        }
        if (zoom) {
            this.targetZoom = MapSettings.getInstance().getZoom();
        } else {
            this.targetZoom = (float) mapView.getZoomLevelDouble();
        }
        // Above 13 with user interaction nothing moves.
        if (this.targetZoom > 13.0d) {
            if (isNotUserInteracted()) {
                this.isAnimating = true;
                startAutoZoomOut(moveCameraTo);
            }
        } else {
            moveCamera(moveCameraTo, true);
        }
    }

    /** The route's fit to the screen has a zoom step to go, on a layer that draws the route. */
    private boolean isRouteSelected() {
        return isRouteDrawable() && this.zoomDirection != 0;
    }

    /**
     * Steps the zoom 0.1 per round in zoomDirection, applies it through centerAndZoom, recomputes
     * the direction and reposts after 2 ms, until the route fits, a zoom limit is reached or the
     * user touches the map. Example: fitting from 16 down to 14.5 takes about 15 rounds.
     */
    public void fitRouteToScreen(final LatLng northPosition, final LatLng southPosition, final LatLng eastPosition, final LatLng westPosition) {
        this.isAnimating = true;
        final Handler zoomHandler = new Handler();
        zoomHandler.post(new Runnable() {
            @Override
            public void run() {
                // The loop continues only while a step remains and the user has not touched the
                // map.
                if (TaxiMapView.this.isRouteSelected() && !TaxiMapView.this.userInteracted) {
                    MapView mapView = TaxiMapView.this.mapView;
                    if (mapView != null) {
                        // Each round starts from the map's real zoom, so steps build on what was
                        // applied.
                        TaxiMapView.this.targetZoom = mapView.getZoomLevelDouble();
                        double maxZoom = TaxiMapView.this.getMaxZoomLevel();
                        double minZoom = TaxiMapView.this.getMinZoomLevel();
                        if (TaxiMapView.this.zoomDirection == -1 && TaxiMapView.this.targetZoom < maxZoom) {
                            TaxiMapView.this.targetZoom += 0.1f;
                        } else if (TaxiMapView.this.zoomDirection == 1 && TaxiMapView.this.targetZoom > minZoom) {
                            TaxiMapView.this.targetZoom -= 0.1f;
                        }
                        if (TaxiMapView.this.routeCenter != null) {
                            TaxiMapView.this.centerAndZoom();
                            // Hitting a zoom bound ends the fit even if the route still does not
                            // fit.
                            if (!(TaxiMapView.this.targetZoom >= maxZoom) && !(TaxiMapView.this.targetZoom <= minZoom)) {
                                TaxiMapView.this.zoomDirection = TaxiMapView.this.computeZoomFit(northPosition, southPosition, eastPosition, westPosition);
                                zoomHandler.postDelayed(this, 2L);
                                return;
                            }
                            TaxiMapView.this.finishZoom(zoomHandler, this, true);
                            return;
                        }
                        TaxiMapView.this.finishZoom(zoomHandler, this, false);
                        return;
                    }
                }
                // Route already fitted or user interaction: finish and glide to the route center.
                if (TaxiMapView.this.mapView != null) {
                    TaxiMapView.this.finishZoom(zoomHandler, this, true);
                    TaxiMapView.this.centerOnRoute();
                }
            }
        });
    }

    /**
     * Stops the camera where it is rather than jumping to the target, and clears isAnimating.
     */
    @Override
    public void stopCameraAnimation() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.getController().stopAnimation(false);
            this.isAnimating = false;
        }
    }

    /**
     * Cancels the auto zoom-out; clearing the fields also stops a running round from posting
     * itself again, since it checks zoomHandler first.
     */
    @Override
    public void finishZoomAnimation() {
        Handler handler = this.zoomHandler;
        if (handler != null) {
            Runnable runnable = this.zoomRunnable;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                this.zoomHandler = null;
                this.zoomRunnable = null;
            }
        }
    }

    /**
     * Moves the pixel up by the map_road_event_offset dimension, clamped at the top edge, before
     * projecting. Example: y 300 with an offset of 120 projects pixel row 180.
     */
    @Override
    public MapGeoPosition screenToGeoPosition(double x, double y) {
        if (this.mapView != null) {
            double offsetY = y - ((int) getContext().getResources().getDimension(R.dimen.map_road_event_offset));
            MapView mapView = this.mapView;
            if (mapView != null) {
                IGeoPoint iGeoPoint = mapView.getProjection().fromPixels((int) x, (int) Math.max(offsetY, 0.0d));
                return new MapGeoPosition(iGeoPoint.getLatitude(), iGeoPoint.getLongitude());
            }
        }
        return null;
    }

    /**
     * Sets tiles not scaled to density, empties and detaches the tile cache, turns off its
     * automatic capacity and marks memory as stressed.
     */
    protected void resetTileProvider() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.setTilesScaledToDpi(false);
            this.mapView.getTileProvider().getTileCache().clear();
            this.mapView.getTileProvider().detach();
            this.mapView.getTileProvider().getTileCache().setAutoEnsureCapacity(false);
            this.mapView.getTileProvider().getTileCache().setStressedMemory(true);
        }
    }

    /**
     * On each scroll the center (shifted to the pin point in pin mode) is sent to geocodeSubject
     * with a start time, when geocoding is allowed and the point is inside the service radius.
     * Both callbacks return false so the map still handles the events.
     */
    protected void initMapListener() {
        this.mapEventListener = new MapListener() {
            @Override
            public boolean onZoom(ZoomEvent event) {
                return false;
            }

            @Override
            public boolean onScroll(ScrollEvent event) {
                if (TaxiMapView.this.mapView != null) {
                    MapGeoPosition position = new MapGeoPosition();
                    position.setLatitude(TaxiMapView.this.mapView.getMapCenter().getLatitude());
                    position.setLongitude(TaxiMapView.this.mapView.getMapCenter().getLongitude());
                    // The reverse offset gives the coordinate under the pin instead of the view
                    // center.
                    if (TaxiMapView.this.pinModeEnabled) {
                        position = TaxiMapView.this.offsetPositionForPin(position, TaxiMapView.this.mapView.getZoomLevelDouble(), true);
                    }
                    if (TaxiMapView.this.isCanGeocode() && position != null) {
                        LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                        if (GeoUtils.isWithinServiceRadius(latLng.latitude, latLng.longitude)) {
                            TaxiMapView.this.geocodeStartTime = System.currentTimeMillis();
                            position.setGeocodeStartTime(TaxiMapView.this.geocodeStartTime);
                            TaxiMapView.this.geocodeSubject.onNext(position);
                        }
                    }
                }
                return false;
            }
        };
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.addMapListener(this.mapEventListener);
        }
    }

    /**
     * Applies the zoom bounds and the initial zoom from MapSettings.
     */
    protected void applyZoomLimits() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.setMinZoomLevel(getMinZoomLevel());
            this.mapView.setMaxZoomLevel(getMaxZoomLevel());
            this.mapView.getController().setZoom(MapSettings.getInstance().getZoom());
        }
    }

    /**
     * Moves the latitude south by getCorrectedRouteCenter pixels so the point appears centered in
     * the area above the bottom padding.
     */
    @Override
    protected void onPositionDrawn(MapGeoPosition mapGeo) {
        double delta = pixelsToLatitudeDelta(mapGeo, getCorrectedRouteCenter());
        mapGeo.setLatitude(mapGeo.getLatitude() - delta);
    }

    /**
     * Blocks camera moves, stops any running animation and glides to the pin-adjusted position at
     * MapSettings' zoom over 750 ms; moves are allowed again after the same 750 ms.
     */
    @Override
    public void onCameraMoved(MapGeoPosition moveCameraTo) {
        if (moveCameraTo != null) {
            this.cameraEnabled = false;
            this.mapView.getController().stopAnimation(false);
            double zoomLevel = (float) MapSettings.getInstance().getZoom();
            MapGeoPosition center = offsetPositionForPin(moveCameraTo, zoomLevel, false);
            GeoPoint p = new GeoPoint(center.getLatitude(), center.getLongitude());
            this.mapView.getController().animateTo(p, zoomLevel, 750L);
            new Handler().postDelayed(() -> enableCameraMove(), 750L);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * A double-tap zoom left from before the pause is disposed before resuming.
     */
    @Override
    public void onResume() {
        Disposable disposable = this.zoomAnimationSubscription;
        if (disposable != null && !disposable.isDisposed()) {
            this.zoomAnimationSubscription.dispose();
        }
        super.onResume();
    }

    /**
     * Removes markers, lines and segments, disposes both track animations and releases listeners
     * and tiles before the base pause.
     */
    @Override
    public void onPause() {
        clearMap(true);
        clearTrackLines();
        clearSourceRoute();
        cancelSourceSubscription();
        cancelRouteSubscription();
        clearRouteOverlays();
        releaseMapListeners();
        super.onPause();
    }

    /**
     * The map is inflated 500 ms later, so until then mapView is null and many calls return early.
     */
    @Override
    public void initMapState() {
        new Handler().postDelayed(() -> initMapView(), 500L);
    }

    @Override
    protected void onMapPaused() {
    }

    /**
     * Routes a non-clickable track by type: -109 draws the selected route, -104 the order track
     * (static on history layers, animated otherwise), -107 the source route, -106 the release
     * route; other types are ignored.
     */
    public void dispatchOrderEvent(RouteMarker orderTrack) {
        if (orderTrack != null) {
            int markerId = orderTrack.getMarkerType();
            if (markerId != -109) {
                if (markerId != -104) {
                    if (markerId != -107) {
                        if (markerId == -106) {
                            showReleaseRoute(orderTrack);
                        }
                    } else {
                        onTrackChanged(orderTrack);
                    }
                } else {
                    MapLayer v = this.markersDisplayingType;
                    if (v != MapLayer.SPECIAL_TRANSPORT_HISTORY && v != MapLayer.ORDERS_HISTORY && v != MapLayer.ORDERS_HISTORY_DETAIL) {
                        updateOrderTrack(orderTrack);
                    } else {
                        showOrderTrack(orderTrack);
                    }
                }
            } else {
                showRouteOverlay(orderTrack);
            }
        }
    }

    /**
     * Runs 6 s with an accelerating interpolator from startCircleColor to endCircleColor; each
     * frame grows the circle, and at the end or on cancel the marker leaves departurePins and the
     * map. The size is reset to 10 even when no icon is present.
     */
    public void startPulseAnimation(final PulseMarker pulseMarker) {
        Drawable pulseMarkerDrawable = pulseMarker.getIcon();
        pulseMarker.setPulseSize(10);
        if (pulseMarkerDrawable == null) {
            return;
        }
        ValueAnimator animator = new ValueAnimator();
        animator.setInterpolator(new AccelerateInterpolator());
        // The evaluator supplied by the base class interpolates between these two values.
        animator.setIntValues(this.startCircleColor, this.endCircleColor);
        animator.setEvaluator(argbEvaluator);
        animator.addUpdateListener(valueAnimator -> onPulseFrame(pulseMarker, valueAnimator));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                TaxiMapView.this.departurePins.remove(pulseMarker);
                MapView mapView = TaxiMapView.this.mapView;
                if (mapView != null && mapView.getOverlayManager() != null) {
                    TaxiMapView.this.mapView.getOverlayManager().remove(pulseMarker);
                }
                TaxiMapView.this.invalidate();
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                TaxiMapView.this.departurePins.remove(pulseMarker);
                MapView mapView = TaxiMapView.this.mapView;
                if (mapView != null && mapView.getOverlayManager() != null) {
                    TaxiMapView.this.mapView.getOverlayManager().remove(pulseMarker);
                }
                TaxiMapView.this.invalidate();
                super.onAnimationEnd(animation);
            }
        });
        animator.setDuration(6000L);
        animator.start();
    }

    /**
     * Equals half the bottom padding: h/2 − (h − pad)/2. Example: height 2000, padding 600 gives
     * 1000 − 700 = 300 px.
     */
    protected int getCorrectedRouteCenter() {
        int mapHeight = getHeight();
        int mapHeightCenter = mapHeight / 2;
        int topPadding = mapHeight - mapBottomPadding;
        return mapHeightCenter - (topPadding / 2);
    }

    /**
     * Returns the view center, or in pin mode the coordinate under the pin; null without a map.
     */
    @Override
    public MapGeoPosition getCurrentPosition() {
        MapGeoPosition result = new MapGeoPosition();
        MapView mapView = this.mapView;
        if (mapView != null) {
            boolean pinModeEnabled = this.pinModeEnabled;
            IGeoPoint geoPoint = mapView.getMapCenter();
            if (pinModeEnabled) {
                result.setLatitude(geoPoint.getLatitude());
                result.setLongitude(this.mapView.getMapCenter().getLongitude());
                return offsetPositionForPin(result, this.mapView.getZoomLevelDouble(), true);
            }
            result.setLatitude(geoPoint.getLatitude());
            result.setLongitude(this.mapView.getMapCenter().getLongitude());
            return result;
        }
        return null;
    }

    /**
     * -1 signals that the map is not created yet.
     */
    @Override
    public float getCurrentZoom() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            return (float) mapView.getZoomLevelDouble();
        }
        return -1.0f;
    }

    /**
     * Projects the touch midpoint to a coordinate; null without a touch point or a map.
     */
    @Override
    protected LatLng getMapCurrentPoint() {
        Point clickPoint = getTouchEventMiddlePoint();
        MapView mapView = this.mapView;
        if (mapView != null && clickPoint != null) {
            IGeoPoint geoPoint = mapView.getProjection().fromPixels(clickPoint.x, clickPoint.y);
            if (geoPoint != null) {
                return new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
            }
        }
        return null;
    }

    /**
     * Always returns the coordinate under the pin, whether or not pin mode is on.
     */
    @Override
    protected MapGeoPosition getPinPosition() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            IGeoPoint geoPoint = mapView.getMapCenter();
            MapGeoPosition mapGeo = new MapGeoPosition(geoPoint.getLatitude(), geoPoint.getLongitude());
            return offsetPositionForPin(mapGeo, this.mapView.getZoomLevelDouble(), true);
        }
        return null;
    }

    @Override
    public void onMapReady() {
    }

    /**
     * Reconciles the map with a new descriptor list. turnOffTracking or a null list clears
     * everything first. Then stale markers and overlays go, descriptors are sorted by the time
     * comparator, existing markers are updated and animated, missing ones are created at overlay
     * index 5 with staggered animation starts, and track descriptors are dispatched. The rest logs
     * added, updated and present markers.
     */
    @Override
    protected void drawMarkers(List<MapMarkerDescriptor> markerModels, boolean turnOffTracking) {
        Logger2.getInstance().debugWithTag(TaxiMapView.class, "MARKERS", "--------------");
        if (markerModels == null || turnOffTracking) {
            clearMap(true);
        }
        if (this.mapView != null && markerModels != null) {
            StringBuilder markerAddedList = new StringBuilder();
            StringBuilder markerUpdatedList = new StringBuilder();
            removeStaleMarkers(markerModels);
            refreshOrderOverlays();
            // The sort orders the creation loop, which the staggered start times depend on.
            Collections.sort(markerModels, CrewMarkerFactory.getTimeComparator());
            Calendar nextScheduledTime = null;
            int addedCount = 0;
            int updatedCount = 0;
            for (MapMarkerDescriptor model : markerModels) {
                if (model != null && model.isClickable()) {
                    Marker marker = findMarkerFor(model);
                    // Positive markers get their alpha from getMarkerScale on every pass.
                    if (marker != null && model.getMarkerType().intValue() > 0) {
                        marker.setAlpha(getMarkerScale(model));
                    }
                    if (marker == null) {
                        Marker addedMarker = createMarker(model);
                        // A new negative-type marker still at (0,0) is placed at the current key
                        // point if it has one, else at the descriptor position.
                        if (addedMarker != null && model.getMarkerType().intValue() < 0 && addedMarker.getPosition() != null && addedMarker.getPosition().getLatitude() == 0.0d
                                && addedMarker.getPosition().getLongitude() == 0.0d && model.getPosition() != null) {
                            GeoPoint tempPos = new GeoPoint(model.getPosition().latitude, model.getPosition().longitude);
                            if (model.getCurrentKeyPoint() != null && model.getCurrentKeyPoint().getLatLng() != null) {
                                tempPos = new GeoPoint(model.getCurrentKeyPoint().getLatLng().latitude, model.getCurrentKeyPoint().getLatLng().longitude);
                            }
                            addedMarker.setPosition(tempPos);
                        }
                        if (addedMarker != null) {
                            List<Overlay> overlayManager = this.mapView.getOverlayManager();
                            if (overlayManager != null) {
                                overlayManager.add(5, addedMarker);
                            }
                            this.markerModels.put(addedMarker, model);
                            if (model.getMarkerType().intValue() > 0) {
                                addedMarker.setAlpha(getMarkerScale(model));
                            }
                            // The first marker created starts now; each later one waits the gap
                            // between its first key point time and the previous one's, all
                            // measured from this call. Example: times 12:00:00, 12:00:02, 12:00:05
                            // give delays 0, 2000 and 3000 ms. Negative gaps become 0.
                            if (nextScheduledTime == null) {
                                delayMarkerAdvance(addedMarker, 0L);
                                if (model.getMarkerType().intValue() == 1) {
                                    Logger2.getInstance().debugWithTag(TaxiMapView.class, "MARKERS_ANIM", "launchAnimation 0");
                                }
                                KeyPoint keyPoint = model.getKeyPoints().peek();
                                if (keyPoint != null) {
                                    nextScheduledTime = keyPoint.getTimeInCalendarFormat();
                                }
                            } else {
                                // A first marker without key points leaves nextScheduledTime null,
                                // so the next created marker also starts at once.
                                KeyPoint keyPoint = model.getKeyPoints().peek();
                                if (keyPoint != null) {
                                    Calendar nextHopTime = keyPoint.getTimeInCalendarFormat();
                                    long waitTime = nextHopTime.getTimeInMillis() - nextScheduledTime.getTimeInMillis();
                                    if (model.getMarkerType().intValue() == 1) {
                                        Logger2.getInstance().debugWithTag(TaxiMapView.class, "MARKERS_ANIM", "launchAnimation 1");
                                    }
                                    delayMarkerAdvance(addedMarker, Math.max(waitTime, 0L));
                                    nextScheduledTime = nextHopTime;
                                }
                            }
                            markerAddedList.append(addedMarker.getId());
                            markerAddedList.append(",");
                            addedCount++;
                        }
                    } else {
                        // Existing markers keep their descriptor object, take the new key points
                        // and move on.
                        updateMarkerModel(marker, model);
                        if (model.getMarkerType().intValue() == 1) {
                            Logger2.getInstance().debugWithTag(TaxiMapView.class, "MARKERS_ANIM", "launchAnimation 2");
                        }
                        animateMarkerMove(marker);
                        markerUpdatedList.append(marker.getId());
                        markerUpdatedList.append(",");
                        updatedCount++;
                    }
                } else if (model != null && !model.isClickable() && model instanceof RouteMarker) {
                    // Non-clickable track descriptors draw lines rather than markers.
                    dispatchOrderEvent((RouteMarker) model);
                }
            }
            Logger2.getInstance().debugWithTag(TaxiMapView.class, "MARKERS", String.format(Locale.US, "Markers added (%1$d): %2$s", Integer.valueOf(addedCount), OverlayIdsHelper.trimLastComma(markerAddedList.toString())));
            Logger2.getInstance().debugWithTag(TaxiMapView.class, "MARKERS", String.format(Locale.US, "Markers updated (%1$d): %2$s", Integer.valueOf(updatedCount), OverlayIdsHelper.trimLastComma(markerUpdatedList.toString())));
            if (this.mapView.getOverlays() != null) {
                Logger2.getInstance().debugWithTag(TaxiMapView.class, "MARKERS", String.format(Locale.US, "Overlay list size %1$d elements", Integer.valueOf(this.mapView.getOverlays().size())));
            }
            // Must run before markerCount is read in the next line.
            String listOfMarkersInOverlay = OverlayIdsHelper.listMarkerIds(this.mapView);
            Logger2.getInstance().debugWithTag(TaxiMapView.class, "MARKERS", String.format(Locale.US, "Markers in overlay list (%1$d): %2$s", Integer.valueOf(OverlayIdsHelper.markerCount), listOfMarkersInOverlay));
        }
    }

    /**
     * Removes every pulse marker from the overlays and forgets them.
     */
    @Override
    protected void clearDepartureCircle() {
        if (this.mapView != null && !this.departurePins.isEmpty()) {
            for (Marker departurePin : this.departurePins) {
                if (departurePin != null && this.mapView.getOverlayManager() != null) {
                    this.mapView.getOverlayManager().remove(departurePin);
                }
            }
        }
        this.departurePins.clear();
    }

    /**
     * Centers on the given point and zooms to the span of the route points, keeping only points
     * within ±85.0511 latitude and ±180 longitude, the range osmdroid's projection supports.
     * Skipped after user touch; failures, such as no usable points, are only logged.
     */
    @Override
    protected void drawRoute(MapGeoPosition center, List<MapGeoPosition> routePoints) {
        if (this.mapView != null && !isTouchedByUser()) {
            try {
                List<GeoPoint> points = new ArrayList<>();
                for (MapGeoPosition point : routePoints) {
                    double lat = point.getLatitude();
                    double lon = point.getLongitude();
                    if (lat >= -85.05112877980658d && lat <= 85.05112877980658d && lon <= 180.0d && lon >= -180.0d) {
                        points.add(point.getOmsGeoPoint());
                    }
                }
                BoundingBox bBox = BoundingBox.fromGeoPoints(points);
                this.mapView.getController().setCenter(center.getOmsGeoPoint());
                this.mapView.getController().zoomToSpan(bBox.getLatitudeSpan(), bBox.getLongitudeSpan());
            } catch (Exception ex) {
                Logger2.getInstance().logException(ex);
            }
        }
    }

    /**
     * Stores routeCenter even when nothing else runs. If the route is not fully in view, a nonzero
     * fit result starts the stepwise fit and zero just recenters with the padding shift; a route
     * already in view leaves the camera alone.
     */
    @Override
    protected void drawRouteToPosition(MapGeoPosition center, MapGeoPosition[] routePoints) {
        if (isTouchedByUser()) {
            return;
        }
        this.routeCenter = BearingCalculator.getCenter(Arrays.asList(routePoints));
        if (this.mapView != null && center != null && !this.userInteracted) {
            LatLng northPosition = BearingCalculator.getExtremePoint(routePoints, BearingCalculator.CompassDirection.NORTH);
            LatLng southPosition = BearingCalculator.getExtremePoint(routePoints, BearingCalculator.CompassDirection.SOUTH);
            LatLng eastPosition = BearingCalculator.getExtremePoint(routePoints, BearingCalculator.CompassDirection.EAST);
            LatLng westPosition = BearingCalculator.getExtremePoint(routePoints, BearingCalculator.CompassDirection.WEST);
            // All four extremes must exist; a route already on screen is not refitted.
            if (northPosition != null && southPosition != null && eastPosition != null && westPosition != null && !arePositionsInView(routePoints)) {
                int zoomFit = computeZoomFit(northPosition, southPosition, eastPosition, westPosition);
                this.zoomDirection = zoomFit;
                this.routeZoomSteps = zoomFit;
                if (zoomFit != 0) {
                    fitRouteToScreen(northPosition, southPosition, eastPosition, westPosition);
                } else {
                    LatLng routeCenter = this.routeCenter;
                    if (routeCenter != null) {
                        MapGeoPosition mapGeo = new MapGeoPosition(routeCenter.latitude, routeCenter.longitude);
                        onPositionDrawn(mapGeo);
                        GeoPoint geoPoint = new GeoPoint(mapGeo.getLatitude(), mapGeo.getLongitude());
                        this.mapView.getController().setCenter(geoPoint);
                    }
                    Logger2.getInstance().debugWithTag(TaxiMapView.class, "MAP_ZOOM", "zoom ok");
                    touchableMapLayer = false;
                }
            }
        }
    }

    @Override
    protected boolean isMapReady() {
        return this.mapView != null;
    }

    /**
     * Sets MapSettings' max zoom without moving the center.
     */
    @Override
    public void onPinMoved() {
        if (this.mapView != null) {
            float zoom = MapSettings.getInstance().getMaxZoom();
            this.mapView.getController().setZoom(zoom);
        }
    }

    /**
     * Shifts latitude by the ground distance between the view center and the pin's top margin:
     * (h/2 − margin) px times meters per pixel, converted to degrees. Forward gives the center for
     * a pin position; reverse gives the pin position for a center. Example: height 1800, margin
     * 500 gives 400 px, about 548 m at zoom 16 and latitude 55.
     */
    protected MapGeoPosition offsetPositionForPin(MapGeoPosition pos, double targetZoom, boolean reverse) {
        double mapScale = TileSystem.GroundResolution(pos.getLatitude(), targetZoom);
        int pinViewTopMargin = getPinViewTopMarginPx();
        double delta = GeoBoundsFactory.metersToLongitudeDegrees((int) ((getHeight() / 2 - pinViewTopMargin) * mapScale), pos.getLatitude());
        MapGeoPosition adjustedPosition = new MapGeoPosition();
        adjustedPosition.setLongitude(pos.getLongitude());
        adjustedPosition.setLatitude(pos.getLatitude() - (reverse ? -delta : delta));
        return adjustedPosition;
    }

    /**
     * Result is used as marker alpha: 1 when no bus is selected; for the assigned crew in
     * ordered-crew mode, 0.5 (Google) or 0.65 (others) for a prior order, else 1; otherwise
     * hidden, non-highlighted types get 0.5 or 0.65 and the rest 1.
     */
    protected float getMarkerScale(MapMarkerDescriptor mapMarker) {
        if (!isBusSelected()) {
            return 1.0f;
        }
        if (isOrderedCrewMode() && isAssignedCrewMarker(mapMarker)) {
            if (OrderProvider.getInstance().isOrderPrior()) {
                return this.mapType != MapSettings.MapProvider.GOOGLE ? 0.65f : 0.5f;
            }
            return 1.0f;
        }
        return !isTypeVisible(mapMarker.getMarkerType().intValue()) && !mapMarker.isHighlighted() ? this.mapType == MapSettings.MapProvider.GOOGLE ? 0.5f : 0.65f : 1.0f;
    }

    @Override
    public void setUserInteracted(boolean userInteracted) {
        this.userInteracted = userInteracted;
    }

    /**
     * Zoom values outside MapSettings' bounds are ignored.
     */
    @Override
    public void setZoom(float zoom) {
        float minZoomLevel = MapSettings.getInstance().getMinZoom();
        float maxZoomLevel = MapSettings.getInstance().getMaxZoom();
        MapView mapView = this.mapView;
        if (mapView != null && zoom <= maxZoomLevel && zoom >= minZoomLevel) {
            mapView.getController().setZoom(zoom);
        }
    }

    /**
     * smart also removes every tracked marker and clears markerModels. The order, release and
     * source lines, their descriptors, the source-route segments and animation and the selected
     * route are always removed.
     */
    @Override
    public void clearMap(boolean smart) {
        MapView mapView = this.mapView;
        if (mapView != null) {
            List<Overlay> overlays = mapView.getOverlays();
            // Iterating keySet while removing from overlays is fine since markerModels is only
            // cleared after the loop.
            if (smart) {
                for (Marker marker : this.markerModels.keySet()) {
                    if (overlays != null && marker != null) {
                        overlays.remove(marker);
                    }
                }
                this.markerModels.clear();
            }
            if (overlays != null) {
                Polyline orderLine = this.orderTrackLine;
                if (orderLine != null) {
                    overlays.remove(orderLine);
                    this.orderTrackLine = null;
                }
                Polyline releaseLine = this.releaseRouteLine;
                if (releaseLine != null) {
                    overlays.remove(releaseLine);
                    this.releaseRouteLine = null;
                }
                Polyline sourceLine = this.sourceRouteLine;
                if (sourceLine != null) {
                    overlays.remove(sourceLine);
                    this.sourceRouteLine = null;
                }
            }
            this.orderTrack = null;
            this.releaseTrack = null;
            this.sourceTrack = null;
            clearTrackLines();
            cancelSourceSubscription();
            clearSourceRoute();
            this.mapView.invalidate();
            Logger2.getInstance().debugWithTag(TaxiMapView.class, "MARKERS", "All markers removed");
        }
    }

    /**
     * Turning on adds four rectangles covering the world between ±85 latitude at index 0, below
     * every other overlay, only while none exist; turning off removes them and empties the list.
     */
    @Override
    protected void setOverlayVisible(boolean setEnabled) {
        if (this.mapView != null) {
            if (setEnabled) {
                if (this.transparentLayers.isEmpty()) {
                    // Each insert at 0 pushes the earlier ones up, so all four end up before the
                    // reserved overlays.
                    this.mapView.getOverlayManager().add(0, addBoundsPolygon(new BoundingBox(85.0d, 0.0d, 0.0d, 180.0d)));
                    this.mapView.getOverlayManager().add(0, addBoundsPolygon(new BoundingBox(0.0d, 0.0d, -85.0d, 180.0d)));
                    this.mapView.getOverlayManager().add(0, addBoundsPolygon(new BoundingBox(85.0d, -180.0d, 0.0d, 0.0d)));
                    this.mapView.getOverlayManager().add(0, addBoundsPolygon(new BoundingBox(0.0d, -180.0d, -85.0d, 0.0d)));
                    this.mapView.invalidate();
                }
            } else if (!this.transparentLayers.isEmpty()) {
                List<Overlay> list = this.mapView.getOverlays();
                if (list != null) {
                    for (Polygon layer : this.transparentLayers) {
                        if (layer != null) {
                            list.remove(layer);
                        }
                    }
                    this.transparentLayers.clear();
                }
            }
        }
    }

    /**
     * Gives the center that keeps a coordinate under the touch midpoint at the target zoom: the
     * pixel gaps from view center to touch point become degrees. Example: touch 200 px above
     * center gives a positive latitude delta, so the center moves south and the point stays under
     * the fingers. Without a touch point the position is returned unchanged.
     */
    protected MapGeoPosition offsetPositionForTouch(MapGeoPosition pos, float targetZoom) {
        Point touchPoint = getTouchEventMiddlePoint();
        if (touchPoint == null) {
            return pos;
        }
        double mapScale = TileSystem.GroundResolution(pos.getLatitude(), targetZoom);
        int pointTop = touchPoint.y;
        int pointLeft = touchPoint.x;
        int mapHeightCenter = getHeight() / 2;
        int mapWidthCenter = getWidth() / 2;
        double deltaLat = GeoBoundsFactory.metersToLongitudeDegrees((int) ((mapHeightCenter - pointTop) * mapScale), pos.getLatitude());
        double deltaLon = GeoBoundsFactory.metersToLongitudeDegrees((int) ((mapWidthCenter - pointLeft) * mapScale), pos.getLatitude());
        MapGeoPosition adjustedPosition = new MapGeoPosition();
        adjustedPosition.setLongitude(pos.getLongitude() + deltaLon);
        adjustedPosition.setLatitude(pos.getLatitude() - deltaLat);
        return adjustedPosition;
    }
}
