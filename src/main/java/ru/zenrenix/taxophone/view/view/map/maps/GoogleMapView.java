/*
 * Hosts a Google Maps fragment inside a map view and draws the app's map state onto it: crew and
 * address markers, order routes and tracks, a departure pulse circle and a dimming overlay. It
 * also steers the camera for pins, route fitting and custom zoom gestures. Nearly every method
 * first checks `googleMap`, which is null until `setupMap` runs from `getMapAsync` and again after
 * `onPause`. Touches enter through `dispatchTouchEvent` and are routed to either `pinchDetector`
 * or `touchHandler`, which replace the SDK's own zoom gestures. `drawMarkers` is the main entry
 * for new marker lists. It reconciles them against `markerItems`, prunes stale routes, animates
 * markers along their key points and passes route descriptors to the polyline drawers.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import app.crews.CrewsManager;
import app.tracking.CrewTypesCache;
import app.geo.distance.GeoUtils;
import gestures.GestureHandler;
import gestures.PinchDetector;
import app.format.BearingCalculator;
import app.format.NumberUtils;
import app.format.CollectionUtils;
import app.format.ScreenUtils;
import app.logging.Logger2;
import app.map.model.MapLayer;
import app.map.model.MapMarkerDescriptor;
import app.map.model.RouteMarker;
import app.map.marker.CrewMarkerFactory;
import app.order.OrderProvider;
import app.promotion.PromotionFacade;
import app.crew.RoadEventsManager;
import routes.RouteManager;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import app.location.MapSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.MarkerWithCustomView;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

/**
 * Most behaviour depends on fields of `MapViewBase` such as `markersDisplayingType`,
 * `canMoveCamera`, `cameraAnimating` and `pinModeEnabled`. These are read and written here from
 * gesture, camera and Rx callbacks that all run on the main thread.
 */
public class GoogleMapView extends MapViewBase {

    /**
     * Assigned only in `setupMap` and cleared by `clearMap()`. Every call into the map is guarded
     * on it, so work requested before the map is ready, or after a pause, is silently dropped.
     */
    protected GoogleMap googleMap;

    /**
     * Camera zoom at the moment a double-tap zoom starts. `adjustZoomStep` stops once the zoom
     * passes 1.125 times this value.
     */
    private float startZoom;

    /**
     * Short segment polylines of the animated crew track, added one per tick by
     * `drawTrackPolylineAt` and removed together by `clearTrackPolylines`.
     */
    private final List<Polyline> trackPolylines = new ArrayList<>();
    /**
     * Segment polylines of the animated order track. This list staying non-empty makes
     * `drawOrderTrack` return early, so it must be cleared before a new order track can be built.
     */
    private final List<Polyline> routePolylines = new ArrayList<>();

    /**
     * Full-length background polyline drawn under the crew track segments at z-index 3. It is
     * created once and kept until it is removed explicitly.
     */
    private Polyline animTrackPolyline;
    /**
     * Single polyline showing the whole order track once its segment animation has finished;
     * `sourceTrack` holds the route it was built from.
     */
    private Polyline sourceTrackPolyline;

    /**
     * Each of these single-route polylines is paired with a base-class route field, and a draw is
     * skipped while either of the pair is set.
     */
    private Polyline releaseRoutePolyline;
    private Polyline sourceRoutePolyline;
    private Polyline stopsRoutePolyline;
    /**
     * World-covering fill added by `setOverlayVisible(true)`; non-null exactly while the overlay
     * is shown.
     */
    private Polygon overlayPolygon;


    /**
     * Handles two-finger zoom. `dispatchTouchEvent` feeds it only while more than one pointer is
     * down.
     */
    private PinchDetector pinchDetector;
    /**
     * Event time of the last zoom step that was applied. Both the pinch listener (40 ms) and the
     * touch-handler zoom (75 ms) use it to throttle camera changes, so the two paths share one
     * clock.
     */
    private long lastCameraTick;
    /**
     * Finger span from the previous `onZoom` event; -1 means no zoom gesture is in progress yet,
     * so the first event only records a span.
     */
    private float lastZoomAnimZoom = -1.0f;

    /**
     * Binds each live SDK marker to the descriptor it was drawn from. Reconciliation, click
     * handling and key-point animation all look markers up here, so a marker removed from the map
     * must also be removed from this map.
     */
    private final HashMap<Marker, MapMarkerDescriptor> markerItems = new HashMap<>(CrewsManager.getInstance().getRefreshInterval());
    /**
     * Departure pulse circles still on the map. A copy-on-write list lets `onCameraIdle` iterate
     * while animator end callbacks remove circles from it.
     */
    private final CopyOnWriteArrayList<Circle> accuracyCircles = new CopyOnWriteArrayList<>();

    /**
     * Both native methods return view tags that `hideWatermarkViews` looks up. They can only be
     * called after `native-lib` has been loaded by the static initializer.
     */
    private native String getCopyrights();

    private native String getWatermark();

    /**
     * Turns a change in finger span into a zoom-level delta on a base-1.55 logarithm. For example,
     * a span growing from 100 to 155 px gives log(1.55)/log(1.55) = 1 level, from 100 to 200 px
     * gives about 1.58 levels, and shrinking from 155 to 100 px gives -1.
     */
    private float calcZoomDelta(float zoom, float lastPinchZoom) {
        return (float) (Math.log(zoom / lastPinchZoom) / Math.log(1.55f));
    }

    public GoogleMapView(Context context) {
        super(context);
    }

    static {
        // Runs once when the class is loaded, before any instance can call `getCopyrights` or
        // `getWatermark`. If the library cannot be loaded, class initialization fails.
        System.loadLibrary("native-lib");
    }

    /**
     * Empties the map and drops the reference. All later calls see a null `googleMap` and do
     * nothing until `setupMap` assigns a map again.
     */
    private void clearMap() {
        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }
    }

    @Override
    protected void setOverlayVisible(boolean visible) {
        if (visible) {
            // Showing is idempotent: a second call while the overlay exists adds nothing.
            if (overlayPolygon != null) return;
            // The ring runs through extreme coordinates on both axes so that the fill covers the
            // whole visible world. The stroke width is 0, so only the semi-transparent fill shows.
            PolygonOptions overlayPolygonOptions = new PolygonOptions()
                    .add(new LatLng(0, 90), new LatLng(180, 90), new LatLng(180, -90), new LatLng(0, -90),
                            new LatLng(-180, -90), new LatLng(-180, 0), new LatLng(-180, 90), new LatLng(0, 90))
                    .fillColor(ContextCompat.getColor(getContext(), R.color.map_semi_transparent_layer_google))
                    .strokeWidth(0);
            // The options are built first, but nothing is added until the map exists. Before the
            // map is ready the call is a no-op and `overlayPolygon` stays null, so a later call
            // can retry.
            if (googleMap == null) return;
            overlayPolygon = googleMap.addPolygon(overlayPolygonOptions);
        } else {
            if (overlayPolygon == null) return;
            overlayPolygon.remove();
            overlayPolygon = null;
        }
    }

    @Override
    public void initMapState() {
        // The layout must be inflated before the fragment transaction, because the transaction
        // targets `R.id.google_map_container` inside it.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_map_view_google, this, true);

        if (getContext() == null) return;
        // The map can only be created when the view's context is an `AppCompatActivity`. With any
        // other context no fragment is attached and `setupMap` never runs, so the map stays
        // unavailable.
        if (getContext() instanceof AppCompatActivity) {
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            ((AppCompatActivity) getContext())
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.google_map_container, mapFragment)
                    .commit();
            // `setupMap` runs later, on the main thread, once the SDK has a map. Until then every
            // map operation in this class is skipped.
            mapFragment.getMapAsync(this::setupMap);
        }
    }

    /**
     * The order of steps matters. The map reference and type come first, then the subclass hook,
     * then zoom limits and gesture settings. Listeners must exist before the first camera move.
     * The pinch detector is built before the base class initializes. The touch listener is
     * attached after it, and `onMapLoaded` is sent last, when everything is usable.
     */
    private void setupMap(GoogleMap map) {
        googleMap = map;

        // The satellite setting is shown as the hybrid type, satellite imagery with labels; every
        // other provider keeps the SDK default map type.
        if (MapSettings.MapProvider.GOOGLE_SATELLITE.equals(MapSettings.getInstance().getProvider())) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }

        onMapInitialized(map);
        applyZoomLimits();

        // Built-in zoom is turned off because zoom is driven by `pinchDetector`, `touchHandler`
        // and `startZoomAnimation`. Rotation and tilt stay off so the screen-to-map projections
        // used for pin offsets keep a north-up, flat camera.
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(false);

        // `requestCompareLink` is called only when `PromotionFacade` reports the link as not
        // ready, so the request is made once per readiness state rather than on every map load.
        if (!PromotionFacade.getInstance().isCompareLinkReady()) {
            requestCompareLink();
        }

        setupCameraListeners();

        // Goes through the same `moveCamera` path as later moves, so it is skipped if
        // `canMoveCamera` is false at this point.
        moveCamera(mapInitialPosition, false);

        hideWatermarkViews();

        setupPinchListener();

        super.initMapState();

        // `touchHandler` is dereferenced without a check, so it must already exist when
        // `super.initMapState()` returns.
        setupTouchListener();

        // The listener is notified only after every setup step, so it can move the camera or draw
        // straight away.
        if (listener != null) listener.onMapLoaded();
    }

    /**
     * Runs once per `setupMap`, after the map is stored and before zoom limits and listeners are
     * applied. The default does nothing.
     */
    protected void onMapInitialized(GoogleMap googleMap) {
    }

    /**
     * Each view is hidden only if a view with the native-supplied tag is found in this hierarchy;
     * otherwise nothing changes.
     */
    private void hideWatermarkViews() {
        View watermarkView = findViewWithTag(getWatermark());
        if (watermarkView != null) {
            watermarkView.setVisibility(GONE);
        }
        View copyrightsView = findViewWithTag(getCopyrights());
        if (copyrightsView != null) {
            copyrightsView.setVisibility(GONE);
        }
    }

    /**
     * Removes drawn routes that no longer match the active order, the selected crew types or the
     * current layer. It is called from `drawMarkers` before markers are redrawn, so the route
     * descriptors in the new list can then redraw whatever was removed.
     */
    private void updateRoutesFromOrder() {
        if (googleMap == null) return;
        OrderProvider orderProvider = OrderProvider.getInstance();
        CreatedOrder order = orderProvider.getActiveOrder();
        // Without an active order, the provider's stored active track is compared instead, so a
        // track can outlive the order object.
        MapGeoPosition[] orderTrack = order != null ? order.getTrack() : orderProvider.getActiveOrderTrack();
        boolean addressChanged = order != null && order.isAddressesChanged();

        // The source track is dropped if it no longer matches the order track, if addresses
        // changed or markers should show, if bus, delivery or partner types are selected, if the
        // order already has a route to the source address, or if the layer is pre-screen crews or
        // order editing.
        if ((sourceTrack != null && (orderTrack == null || orderTrack.length == 0 ||
                !orderProvider.isSameTrack(sourceTrack.getPath(), orderTrack) || addressChanged || shouldShowMarkers())) ||
                CrewTypesCache.getInstance().isBusesSelected() || CrewTypesCache.getInstance().isDeliverySelected() ||
                CrewTypesCache.getInstance().isPartnerSelected() || (order != null && order.getRouteToSourceAddress() != null &&
                        order.getRouteToSourceAddress().length > 0) || markersDisplayingType == MapLayer.PRE_SCREEN_CREWS ||
                markersDisplayingType == MapLayer.ORDER_EDIT) {
            // The running segment animation is disposed first, so no further tick can add a
            // polyline after the lists are emptied.
            cancelOrderTrackTask();
            removeRoutePolylines(true);
            removeSourceTrack();
            sourceTrack = null;
        }

        MapGeoPosition[] releasePosition = order != null ? order.getRouteToReleasePoint(false) : null;
        boolean releasePointChanged = order != null && order.isReleasePointChanged();
        // The release route survives only while the order still has the same route to the release
        // point and that point has not changed.
        if (releaseRoute != null && releaseRoutePolyline != null) {
            if (releasePosition == null || releasePosition.length == 0 || releasePointChanged ||
                    !orderProvider.isSameTrack(releaseRoute.getPath(), releasePosition)) {
                releaseRoutePolyline.remove();
                releaseRoute = null;
                releaseRoutePolyline = null;
            }
        }

        MapGeoPosition[] sourceRoutePosition = order != null ? order.getRouteToSourceAddress() : null;
        // The route to the source address is also removed in the order-edit and chat layers, even
        // when it still matches the order.
        if (sourceRoute != null && sourceRoutePolyline != null) {
            if (sourceRoutePosition == null || sourceRoutePosition.length == 0 ||
                    !orderProvider.isSameTrack(sourceRoute.getPath(), sourceRoutePosition) ||
                    markersDisplayingType == MapLayer.ORDER_EDIT || markersDisplayingType == MapLayer.CHAT) {
                sourceRoutePolyline.remove();
                sourceRoute = null;
                sourceRoutePolyline = null;
            }
        }

        if (order != null) {
            // The crew track is kept only when a crew is assigned, the order has a non-empty route
            // to the source address, and the current track is either absent or the same path as
            // that route.
            boolean keepTrack = isCrewAssigned() && order.getRouteToSourceAddress() != null &&
                    order.getRouteToSourceAddress().length != 0 &&
                    (currentTrack == null || !!orderProvider.isSameTrack(currentTrack.getPath(), order.getRouteToSourceAddress()));

            if (!keepTrack) {
                // Disposing the task also sets `needTrackRebuild`, which lets `handleCrewRoute`
                // rebuild the track when the next animated crew route arrives.
                cancelTrackTask();

                clearTrackPolylines();

                if (animTrackPolyline != null) {
                    animTrackPolyline.remove();
                    animTrackPolyline = null;
                }

                currentTrack = null;
            }
        }
        // The stops route is checked against the currently selected route by id; 0 stands for "no
        // selection".
        if (stopsRoute != null && stopsRoutePolyline != null) {
            long stopsRouteId = 0;
            Route currentStopsRoute = RouteManager.getInstance().getSelectedRoute();
            if (currentStopsRoute != null) {
                stopsRouteId = currentStopsRoute.getId();
            }

            // The route is removed if routes are hidden, the layer is no longer
            // stops/buses/addresses, or a different route is now selected.
            if (stopsRoute != null && (!RouteManager.getInstance().isRouteShown() || markersDisplayingType != MapLayer.STOPS_BUSES_ADDRESSES || stopsRouteId != this.stopsRouteId)) {
                removeStopsRoute();
            }
        }
    }

    private void setupPinchListener() {
        this.pinchDetector = new PinchDetector(new PinchDetector.Listener() {
            @Override
            public void onPinch(PinchDetector.PinchEvent event) {
                // The first pinch event after a reset only records its span in `lastPinchZoom`;
                // zooming starts with the second event.
                if (lastPinchZoom != -1.0f) {
                    // Steps closer than 40 ms apart are dropped, and `lastPinchZoom` is not
                    // updated for them, so the next accepted step covers the whole span change
                    // since the last applied step.
                    if (event.getTime() - lastCameraTick < 40) return;
                    lastCameraTick = event.getTime();
                    // Zooms around the map centre point when the base class provides one;
                    // otherwise around the geographic point under the middle of the touches.
                    LatLng zoomPoint = getCenterLatLng(true) != null ? getCenterLatLng(true) : getMapCurrentPoint();
                    CameraUpdate cameraUpdate;
                    if (zoomPoint != null) {
                        if (googleMap != null) {
                            // The anchor is converted to screen pixels because `zoomBy` with a
                            // focus keeps that screen point fixed while zooming.
                            Point pinch_vector = googleMap.getProjection().toScreenLocation(zoomPoint);
                            float deltaPinch = calcZoomDelta(event.getSpan(), lastPinchZoom);
                            // Changes within ±0.01 levels are ignored to avoid jitter, and steps
                            // that would leave the allowed zoom range are skipped entirely rather
                            // than clamped.
                            if (isZoomInRange(deltaPinch) && (deltaPinch > 0.01f || deltaPinch < -0.01f)) {
                                cameraUpdate = CameraUpdateFactory.zoomBy(deltaPinch, pinch_vector);
                                googleMap.moveCamera(cameraUpdate);
                            }
                        }
                    } else {
                        if (googleMap != null) {
                            float deltaPinch = calcZoomDelta(event.getSpan(), lastPinchZoom);
                            if (isZoomInRange(deltaPinch) && (deltaPinch > 0.01f || deltaPinch < -0.01f)) {
                                cameraUpdate = CameraUpdateFactory.zoomBy(deltaPinch);
                                googleMap.moveCamera(cameraUpdate);
                            }
                        }
                    }
                    // After a pinch, the next camera-idle may geocode again.
                    skipGeocode = false;
                }
                lastPinchZoom = event.getSpan();
            }

            @Override
            public void onPinchEnd() {
                // Resetting the span makes the next pinch start fresh instead of jumping by the
                // difference from the old gesture.
                lastPinchZoom = -1.0f;
                onGestureFinished();
            }
        });
    }

    /**
     * Single-handler zoom path. Unlike the pinch detector, it animates each step over 50 ms,
     * throttles at 75 ms and also marks the user as interacting and resets idle and hint state on
     * every event.
     */
    private void setupTouchListener() {
        this.touchHandler.setListener(new GestureHandler.Listener() {
            @Override
            public void onZoom(PinchDetector.PinchEvent event) {
                userInteracting = true;
                resetIdleTimer();
                hideHints();
                if (lastZoomAnimZoom != -1.0f) {
                    if (event.getTime() - lastCameraTick < 75) return;
                    lastCameraTick = event.getTime();
                    LatLng zoomPoint = getCenterLatLng(false) != null ? getCenterLatLng(false) : getMapCurrentPoint();
                    CameraUpdate cameraUpdate;
                    if (zoomPoint != null) {
                        if (googleMap != null) {
                            Point pinch_vector = googleMap.getProjection().toScreenLocation(zoomPoint);
                            float deltaPinch = calcZoomDelta(event.getSpan(), lastZoomAnimZoom);
                            if (isZoomInRange(deltaPinch) && (deltaPinch > 0.01f || deltaPinch < -0.01f)) {
                                // Locks out `moveCamera` while the zoom animation runs; both
                                // callbacks hand control back through `onZoomAnimationEnd`.
                                canMoveCamera = false;
                                cameraUpdate = CameraUpdateFactory.zoomBy(deltaPinch, pinch_vector);
                                if (googleMap != null) {
                                    googleMap.animateCamera(cameraUpdate, 50, new GoogleMap.CancelableCallback() {
                                        @Override
                                        public void onCancel() {
                                            onZoomAnimationEnd();
                                            updateZoomControls();
                                        }

                                        @Override
                                        public void onFinish() {
                                            onZoomAnimationEnd();
                                            updateZoomControls();
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        if (googleMap != null) {
                            float deltaPinch = calcZoomDelta(event.getSpan(), lastZoomAnimZoom);
                            if (isZoomInRange(deltaPinch) && (deltaPinch > 0.01f || deltaPinch < -0.01f)) {
                                canMoveCamera = false;
                                cameraUpdate = CameraUpdateFactory.zoomBy(deltaPinch);
                                if (googleMap != null) {
                                    googleMap.animateCamera(cameraUpdate, 50, new GoogleMap.CancelableCallback() {
                                        @Override
                                        public void onCancel() {
                                            onZoomAnimationEnd();
                                            updateZoomControls();
                                        }

                                        @Override
                                        public void onFinish() {
                                            onZoomAnimationEnd();
                                            updateZoomControls();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }

                // Every event, including throttled ones, updates the stored span, so a throttled
                // step's span change is lost rather than added to the next step.
                lastZoomAnimZoom = event.getSpan();
            }

            @Override
            public void onZoomEnd() {
                lastZoomAnimZoom = -1.0f;
            }

            @Override
            public void onDoubleTap() {
                // Ignored while another camera operation holds `canMoveCamera`, so a double-tap
                // never interrupts a running move or zoom.
                if (googleMap == null || !canMoveCamera) return;
                MapSettings mapSettings = MapSettings.getInstance();
                // Targets the configured maximum when zoom limits exist, otherwise the SDK
                // maximum. The value is truncated to an int before use, so 17.5 becomes 17.
                float targetZoom = mapSettings.hasZoomLimits() ? mapSettings.getMaxZoom() : googleMap.getMaxZoomLevel();
                LatLng zoomPoint = getCenterLatLng(false);
                boolean isPin = false;
                // Without a map centre point it zooms toward the tapped position and treats the
                // zoom as a pin zoom, which changes the bottom padding used below.
                if (zoomPoint == null) {
                    zoomPoint = getClickPoint();
                    isPin = true;
                }
                if (zoomPoint != null) {
                    canMoveCamera = false;
                    disableMapGestures();
                    // The bottom padding is the pin's padding for a tap zoom, or the
                    // visible-height figure otherwise. It is clamped to the view height because
                    // the SDK rejects padding larger than the map.
                    googleMap.setPadding(0, 0, 0, clampToHeight(isPin ? bottomPadding : getMapVisibleHeight()));
                    startZoomAnimation(zoomPoint, (int) targetZoom);
                    skipGeocode = false;
                }
            }
        });
    }

    /**
     * Screen height minus the status bar and twice the pin's top margin. For example, 2000 − 80 −
     * 2 × 300 = 1320 px.
     */
    private int getMapVisibleHeight() {
        int screenHeight = ScreenUtils.getScreenHeight();
        int pinViewTopMarginPx = getPinViewTopMarginPx();
        return screenHeight - ScreenUtils.getStatusBarHeight() - pinViewTopMarginPx * 2;
    }

    /**
     * Checks whether the current zoom plus a delta stays inside the configured limits, or the SDK
     * limits when none are configured. For example, at zoom 17.5 with a maximum of 18, a delta of
     * +1 gives 18.5 and is rejected. It returns false when there is no map.
     */
    private boolean isZoomInRange(float newZoomDelta) {
        if (googleMap != null) {
            boolean rangeAvailable = MapSettings.getInstance().hasZoomLimits();
            if (rangeAvailable) {
                float minZoom = MapSettings.getInstance().getMinZoom();
                float maxZoom = MapSettings.getInstance().getMaxZoom();
                float newZoom = googleMap.getCameraPosition().zoom + newZoomDelta;
                return newZoom >= minZoom && newZoom <= maxZoom;
            } else {
                float minZoom = googleMap.getMinZoomLevel();
                float maxZoom = googleMap.getMaxZoomLevel();
                float newZoom = googleMap.getCameraPosition().zoom + newZoomDelta;
                return newZoom >= minZoom && newZoom <= maxZoom;
            }
        }
        return false;
    }

    /**
     * Fits the camera over 250 ms. Either outcome clears `cameraAnimating` and sets
     * `boundsFitted`, which `drawRouteToPosition` and `isAllPositionsVisible` depend on.
     */
    private void animateCameraWithCallback(CameraUpdate update) {
        if (googleMap == null) return;
        // The starting zoom is saved so that `isZoomCrossingThreshold` can compare it with the
        // zoom after the animation.
        animationStartZoom = googleMap.getCameraPosition().zoom;
        if (googleMap != null) {
            googleMap.animateCamera(update, 250, new GoogleMap.CancelableCallback() {

                @Override
                public void onCancel() {
                    cameraAnimating = false;
                    boundsFitted = true;
                }

                @Override
                public void onFinish() {
                    cameraAnimating = false;
                    boundsFitted = true;
                }
            });
        }
    }

    // true when the zoom moved across level 14 during the last camera animation
    final boolean isZoomCrossingThreshold() {
        // For example, a start of 13.5 and a current level of 15 gives true. Exactly 14.0 on
        // either side gives false, because both comparisons are strict.
        float startZoom = this.animationStartZoom;
        return startZoom < 14.0F && currentZoomLevel > 14.0F || startZoom > 14.0F && currentZoomLevel < 14.0F;
    }

    protected void setupCameraListeners() {
        if (googleMap == null) return;
        // The SDK idle event drives geocoding; marker taps and camera moves go to their own
        // handlers below.
        googleMap.setOnCameraIdleListener(this::geocodeOnCameraIdle);
        googleMap.setOnMarkerClickListener(this::onMarkerClick);
        googleMap.setOnCameraMoveListener(this::onCameraMove);
    }

    /**
     * Shifts a position's latitude by the latitude gap between the camera centre and the screen
     * point where the pin tip sits, at half width and the pin's top margin. With inversion the gap
     * is added, otherwise subtracted. The gap is read from the live projection, so the result
     * depends on the camera's current zoom.
     */
    protected MapGeoPosition adjustPositionForPin(MapGeoPosition currentPosition, double zoom, boolean isInvert) {
        if (googleMap == null) return currentPosition;

        int markerHeight = getPinViewTopMarginPx();
        int screenWidth = getWidth();

        Point screenPoint = new Point(screenWidth / 2, markerHeight);
        LatLng mapPoint = googleMap.getProjection().fromScreenLocation(screenPoint);

        LatLng center = googleMap.getCameraPosition().target;

        // For example, a centre at latitude 55.7500 and a pin point at 55.7520 give a gap of
        // 0.0020. Inverted, 55.7500 becomes 55.7520; not inverted, it becomes 55.7480. Longitude
        // is never changed.
        double diff = Math.abs(mapPoint.latitude - center.latitude);

        MapGeoPosition newPosition = new MapGeoPosition();

        double correctLongitude = currentPosition.getLongitude();
        double correctLatitude = currentPosition.getLatitude() - (isInvert ? -diff : diff);

        newPosition.setLongitude(correctLongitude);
        newPosition.setLatitude(correctLatitude);

        return newPosition;
    }

    /**
     * Matches on marker id rather than object identity and emits only the first match whose
     * descriptor has a marker type.
     */
    private boolean onMarkerClick(Marker marker) {
        for (Marker m : markerItems.keySet()) {
            if (m.getId().equals(marker.getId())) {
                MapMarkerDescriptor markerItem = markerItems.get(m);
                if (markerItem != null && markerItem.getMarkerType() != null) {
                    markerClickSubject.onNext(markerItem);
                    break;
                }
            }
        }
        // Returning true consumes every tap, so the SDK never shows its default info window or
        // recentres on the marker.
        return true;
    }

    private void onCameraMove() {
        if (googleMap != null && markersDisplayingType == MapLayer.RIPPLE_ANIMATION) {
            // Truncation to an int means 14.9 already counts as at or below 14. The ripple state
            // is reset only on the move that first drops from above 14 to 14 or lower.
            int roundedZoom = (int) googleMap.getCameraPosition().zoom;
            if (roundedZoom <= 14.0f && lastRippleZoom > 14.0f) {
                resetRippleState();
            }
            lastRippleZoom = roundedZoom;
        }
    }

    @Override
    protected void onCameraIdle() {
        if (!accuracyCircles.isEmpty()) {
            for (Circle circle : accuracyCircles) {
                if (circle != null) {
                    circle.remove();
                }
            }
        }
        accuracyCircles.clear();
    }

    /**
     * Geocodes the spot under the camera or pin when the camera settles, but only if geocoding is
     * allowed and the point is inside the service radius. Each request is stamped with its start
     * time, which is also stored in `lastGeocodeTime`.
     */
    private void geocodeOnCameraIdle() {
        MapGeoPosition target = new MapGeoPosition();

        if (googleMap != null) {
            target.setLatitude(googleMap.getCameraPosition().target.latitude);
            target.setLongitude(googleMap.getCameraPosition().target.longitude);
        }

        skipGeocode = false;
        if (pinModeEnabled) {
            MapGeoPosition newPosition = null;
            if (googleMap != null) {
                // In pin mode the request uses the position under the pin tip, while the
                // service-radius check above it still uses the raw camera centre.
                newPosition = adjustPositionForPin(target, googleMap.getCameraPosition().zoom, true);
            }

            if (isCanGeocode()) {
                LatLng point = new LatLng(target.getLatitude(), target.getLongitude());
                if (GeoUtils.isWithinServiceRadius(point.latitude, point.longitude)) {
                    lastGeocodeTime = System.currentTimeMillis();
                    if (newPosition != null) {
                        newPosition.setGeocodeStartTime(lastGeocodeTime);
                        geocodeSubject.onNext(newPosition);
                    }
                }
            }
        } else {
            if (isCanGeocode()) {
                LatLng point = new LatLng(target.getLatitude(), target.getLongitude());
                if (GeoUtils.isWithinServiceRadius(point.latitude, point.longitude)) {
                    lastGeocodeTime = System.currentTimeMillis();
                    target.setGeocodeStartTime(lastGeocodeTime);
                    geocodeSubject.onNext(target);
                }
            }
        }
    }

    @Override
    protected void onPositionDrawn(MapGeoPosition position) {

    }

    @Override
    public void addDepartureCircle() {
        if (googleMap == null) return;
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order == null) return;
        AddressAfterCreating departureAddress = order.getDepartureAddress();
        // An address without coordinates is replaced by a new object filled by
        // `setCityCenterAddress`; if it still has no coordinates afterwards, no circle is drawn.
        if (departureAddress != null && !departureAddress.withCoordinates()) {
            departureAddress = new AddressAfterCreating(departureAddress);
            setCityCenterAddress(departureAddress);
        }
        if (departureAddress != null && departureAddress.withCoordinates()) {
            departurePosition = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());

            LatLng center = new LatLng(departureAddress.getLatitude(), departureAddress.getLongitude());
            // The final radius equals the ground distance covered by 380 screen pixels at the
            // current zoom, so the pulse looks the same size at any zoom.
            float zoomRadius = getScreenWidthInMeters();
            CircleOptions circleOptions = createCircleOptions(center);
            Circle circle = googleMap.addCircle(circleOptions);
            accuracyCircles.add(circle);
            // The radius grows from 0 to that width over 7 s while the fill fades over 5.5 s. When
            // the fade ends, the circle is removed.
            animateCircleRadius(circle, zoomRadius, 0);
            updateCircleFill(circle);
        }
    }

    /**
     * Decides whether a marker's view gets the ripple effect. Positive-type markers qualify in the
     * ripple layer when the active order track has more than one point and the truncated zoom is
     * below 14. Types -100, -101 and -103 qualify in the order history detail layer.
     */
    protected boolean shouldShowRipple(MapMarkerDescriptor item) {
        CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();
        if (item != null) {
            if (item.getMarkerType() > 0 && createdOrder != null && createdOrder.getTrack() != null && createdOrder.getTrack().length > 1) {
                if (markersDisplayingType != null && markersDisplayingType == MapLayer.RIPPLE_ANIMATION && googleMap != null) {
                    return (int) googleMap.getCameraPosition().zoom < 14.0f;
                }
            }

            if ((item.getMarkerType() == -100 || item.getMarkerType() == -103 || item.getMarkerType() == -101)
                    && markersDisplayingType == MapLayer.ORDERS_HISTORY_DETAIL) {
                return true;
            }
        }

        return false;
    }

    /**
     * Converts the last touch event's pixel position to a map point; returns null before any touch
     * or without a map.
     */
    private LatLng getClickPoint() {
        LatLng clickPoint = null;
        if (lastTouchEvent != null) {
            Point screenPosition = new Point();
            screenPosition.x = (int) lastTouchEvent.getX();
            screenPosition.y = (int) lastTouchEvent.getY();
            if (googleMap != null) {
                clickPoint = googleMap.getProjection().fromScreenLocation(screenPosition);
            }
        }
        return clickPoint;
    }

    /**
     * Measures the ground distance between two points 190 px either side of the horizontal centre,
     * along the top screen row. On a 1080 px screen these are x = 350 and x = 730. Returns 0
     * without a map.
     */
    private float getScreenWidthInMeters() {
        if (googleMap != null) {
            int metersLeft = ScreenUtils.getScreenWidth() / 2 - 190;
            int metersRight = ScreenUtils.getScreenWidth() / 2 + 190;

            Point centerLeft = new Point(metersLeft, 0);
            Point centerRight = new Point(metersRight, 0);

            LatLng left = googleMap.getProjection().fromScreenLocation(centerLeft);
            LatLng right = googleMap.getProjection().fromScreenLocation(centerRight);

            float[] distances = new float[1];

            Location.distanceBetween(left.latitude, left.longitude, right.latitude, right.longitude, distances);

            return distances[0];
        }
        return 0;
    }

    /**
     * Fits the camera to a set of points, unless a fit is already animating, the user is touching
     * the map, or every point is already visible after an earlier fit. `cameraAnimating` is set
     * here and cleared by `animateCameraWithCallback` or by the branch with no camera update.
     */
    @Override
    protected void drawRouteToPosition(MapGeoPosition firstPoint, MapGeoPosition[] points) {
        if (points == null || points.length == 0) return;
        if (cameraAnimating) return;
        if (isTouchedByUser()) return;
        if (isAllPositionsVisible(points)) return;

        cameraAnimating = true;
        List<MapGeoPosition> pointList = new ArrayList<>(Arrays.asList(points));

        MapSettings.MapProvider provider = MapSettings.getInstance().getProvider();
        boolean isAdaptiveZoom = MapSettings.getInstance().isAdaptiveZoom();

        // For the CUSTOM, OSM and DOUBLE_GIS provider settings without adaptive zoom, a very
        // compact set of points is widened to a span of at least 350 m, so the fit does not zoom
        // in too far.
        if (!isAdaptiveZoom && (provider == MapSettings.MapProvider.CUSTOM ||
                provider == MapSettings.MapProvider.OSM ||
                provider == MapSettings.MapProvider.DOUBLE_GIS)) {
            LatLng northPoint = BearingCalculator.getExtremePoint(points, BearingCalculator.CompassDirection.NORTH);
            LatLng southPoint = BearingCalculator.getExtremePoint(points, BearingCalculator.CompassDirection.SOUTH);
            LatLng eastPoint = BearingCalculator.getExtremePoint(points, BearingCalculator.CompassDirection.EAST);
            LatLng westPoint = BearingCalculator.getExtremePoint(points, BearingCalculator.CompassDirection.WEST);

            double verticalDistance = (northPoint != null && southPoint != null)
                    ? GeoUtils.distance(northPoint, southPoint)
                    : Double.MAX_VALUE;

            double horizontalDistance = (eastPoint != null && westPoint != null)
                    ? GeoUtils.distance(eastPoint, westPoint)
                    : Double.MAX_VALUE;

            final double minDistance = 350.0;

            // Widening happens along the shorter axis. For example, a north-south span of 150 m
            // against 900 m east-west gives an offset of (350 − 150) / 2 = 100 m, added north of
            // the northmost point and south of the southmost.
            if (verticalDistance < horizontalDistance) {
                if (northPoint != null && southPoint != null) {
                    double currentDistance = GeoUtils.distance(northPoint, southPoint);
                    if (currentDistance < minDistance) {
                        double offset = (minDistance - currentDistance) / 2.0;
                        LatLng extendedNorth = GeoUtils.offsetPosition(northPoint, offset, 0);
                        LatLng extendedSouth = GeoUtils.offsetPosition(southPoint, offset, 180);
                        pointList.add(new MapGeoPosition(extendedNorth.latitude, extendedNorth.longitude));
                        pointList.add(new MapGeoPosition(extendedSouth.latitude, extendedSouth.longitude));
                    }
                }
            } else {
                if (eastPoint != null && westPoint != null) {
                    double currentDistance = GeoUtils.distance(eastPoint, westPoint);
                    if (currentDistance < minDistance) {
                        double offset = (minDistance - currentDistance) / 2.0;
                        LatLng extendedEast = GeoUtils.offsetPosition(eastPoint, offset, 90);
                        LatLng extendedWest = GeoUtils.offsetPosition(westPoint, offset, 270);
                        pointList.add(new MapGeoPosition(extendedEast.latitude, extendedEast.longitude));
                        pointList.add(new MapGeoPosition(extendedWest.latitude, extendedWest.longitude));
                    }
                }
            }
        }

        final LatLngBounds bounds;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // The first point is included when present, and null entries in the list are skipped. A
        // copy of the array is used, so the caller's points are not changed.
        if (firstPoint != null) builder.include(firstPoint.getLatLng());
        for (MapGeoPosition point : pointList) {
            if (point != null) {
                builder.include(point.getLatLng());
            }
        }
        bounds = builder.build();

        if (googleMap != null) {
            updateMapPadding();
            final CameraUpdate cameraUpdate;

            // Main and ripple layers rely on the map padding set just above and use 0 extra
            // padding; the history layers add `standardMapPadding`. Other layers use the explicit
            // screen-size form with `longMapPadding`, which is skipped when the screen size reads
            // as 0.
            if (markersDisplayingType == MapLayer.MAIN_SCREEN_CREWS ||
                    markersDisplayingType == MapLayer.RIPPLE_ANIMATION) {
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 0);
            } else if (markersDisplayingType == MapLayer.ORDERS_HISTORY ||
                    markersDisplayingType == MapLayer.ORDERS_HISTORY_DETAIL) {
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, standardMapPadding);
            } else {
                int screenWidth = ScreenUtils.getScreenWidth();
                int screenHeight = ScreenUtils.getScreenHeight();

                if (screenWidth != 0 && screenHeight != 0) {
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, screenWidth, screenHeight, longMapPadding);
                } else {
                    cameraUpdate = null;
                }
            }

            if (cameraUpdate != null) {
                if (googleMap != null) {
                    // The update is posted to the main looper rather than run inline. The
                    // size-less `newLatLngBounds` form needs the map to have been laid out.
                    new Handler().post(() -> animateCameraWithCallback(cameraUpdate));
                }
            } else {
                // With no update to run, the flags are reset here as they would have been at the
                // end of an animation, so later fits are not blocked.
                cameraAnimating = false;
                boundsFitted = true;
            }
        }
    }

    /**
     * Sets the map padding for the current layer, so that fitted bounds and centring avoid the
     * bottom sheet and other overlays. For example, with `standardMapPadding` 40 and
     * `bottomPadding` 600, the main screen gets a bottom padding of min(view height, 640).
     */
    private void updateMapPadding() {
        if (googleMap == null) return;
        MapLayer layer = markersDisplayingType;
        int padding = standardMapPadding;
        if (layer == MapLayer.MAIN_SCREEN_CREWS) {
            googleMap.setPadding(padding, padding, padding, clampToHeight(bottomPadding + padding));
        } else if (layer == MapLayer.PRE_SCREEN_CREWS) {
            googleMap.setPadding(padding, padding, padding, padding);
        } else if (layer == MapLayer.RIPPLE_ANIMATION) {
            MapGeoPosition[] routePositions = OrderProvider.getInstance().getActiveOrderTrack();
            if (routePositions != null && routePositions.length > 1) {
                // In the ripple layer an order track of more than one point halves the side
                // padding, leaving more width for the route.
                googleMap.setPadding(padding / 2, padding, padding / 2, clampToHeight(bottomPadding + (int) (padding * 0.75)));
            } else {
                googleMap.setPadding(padding, padding, padding, clampToHeight(bottomPadding + (int) (padding * 0.75)));
            }
        } else if (layer != MapLayer.CHAT && layer != MapLayer.DRIVER_LOCATION) {
            if (layer == MapLayer.ORDERS_HISTORY) {
                googleMap.setPadding(0, clampToHeight((int) (padding * 2.25)), 0, clampToHeight((int) (padding * 2.5)));
            } else if (layer == MapLayer.ORDERS_HISTORY_DETAIL) {
                googleMap.setPadding(0, 0, 0, 0);
            } else if (layer != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                    && layer != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                googleMap.setPadding(0, padding, 0, bottomPadding);
            } else {
                googleMap.setPadding(padding / 2, padding, padding / 2, bottomPadding);
            }
        } else {
            googleMap.setPadding(0, padding, 0, padding);
        }
    }

    /**
     * Returns true only when a fit has already completed and every point with coordinates lies
     * inside the screen rectangle above the bottom padding. Null entries and points without
     * coordinates are ignored.
     */
    private boolean isAllPositionsVisible(MapGeoPosition[] pointList) {
        if (!boundsFitted) return false;
        if (googleMap == null) return false;
        if (pointList == null || pointList.length <= 0) return false;
        Point pointTopLeft = new Point(0, 0);
        Point pointTopRight = new Point(ScreenUtils.getScreenWidth(), 0);
        // The corners come from screen size, not this view's size, and the bottom edge is raised
        // by `bottomPadding` so that points under the sheet count as not visible.
        Point pointBottomLeft = new Point(0, ScreenUtils.getScreenHeight() - bottomPadding);
        Point pointBottomRight = new Point(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight() - bottomPadding);
        LatLng topLeft = googleMap.getProjection().fromScreenLocation(pointTopLeft);
        LatLng topRight = googleMap.getProjection().fromScreenLocation(pointTopRight);
        LatLng bottomLeft = googleMap.getProjection().fromScreenLocation(pointBottomLeft);
        LatLng bottomRight = googleMap.getProjection().fromScreenLocation(pointBottomRight);


        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        bounds.include(topLeft);
        bounds.include(topRight);
        bounds.include(bottomLeft);
        bounds.include(bottomRight);

        LatLngBounds currentBounds = bounds.build();

        for (MapGeoPosition item : pointList) {
            if (item != null && item.withCoordinates()) {
                if (!currentBounds.contains(item.getLatLng()))
                    return false;
            }
        }

        return true;
    }

    @Override
    protected void onMapPaused() {
    }

    /**
     * Animates the camera to show a position and a list of points with padding of 35% of the
     * smaller screen side. Unlike `drawRouteToPosition`, it sets no flags and checks no prior fit,
     * and it adds widening points straight into the caller's list.
     */
    @Override
    protected void drawRoute(MapGeoPosition myPosition, List<MapGeoPosition> pointsList) {
        if (pointsList == null || pointsList.isEmpty()) return;
        if (isTouchedByUser()) return;

        MapSettings.MapProvider provider = MapSettings.getInstance().getProvider();
        boolean isAdaptiveZoom = MapSettings.getInstance().isAdaptiveZoom();

        if (!isAdaptiveZoom && (provider == MapSettings.MapProvider.CUSTOM ||
                provider == MapSettings.MapProvider.OSM ||
                provider == MapSettings.MapProvider.DOUBLE_GIS)) {
            MapGeoPosition[] pointsArray = pointsList.toArray(new MapGeoPosition[pointsList.size()]);

            LatLng northPoint = BearingCalculator.getExtremePoint(pointsArray, BearingCalculator.CompassDirection.NORTH);
            LatLng southPoint = BearingCalculator.getExtremePoint(pointsArray, BearingCalculator.CompassDirection.SOUTH);
            LatLng eastPoint = BearingCalculator.getExtremePoint(pointsArray, BearingCalculator.CompassDirection.EAST);
            LatLng westPoint = BearingCalculator.getExtremePoint(pointsArray, BearingCalculator.CompassDirection.WEST);

            double verticalDistance = (northPoint != null && southPoint != null)
                    ? GeoUtils.distance(northPoint, southPoint)
                    : Double.MAX_VALUE;

            double horizontalDistance = (eastPoint != null && westPoint != null)
                    ? GeoUtils.distance(eastPoint, westPoint)
                    : Double.MAX_VALUE;

            final double minDistance = 350.0;

            if (verticalDistance < horizontalDistance) {
                if (northPoint != null && southPoint != null) {
                    double currentDistance = GeoUtils.distance(northPoint, southPoint);
                    if (currentDistance < minDistance) {
                        double offset = (minDistance - currentDistance) / 2.0;

                        LatLng extendedNorth = GeoUtils.offsetPosition(northPoint, offset, 0);
                        LatLng extendedSouth = GeoUtils.offsetPosition(southPoint, offset, 180);

                        pointsList.add(new MapGeoPosition(extendedNorth.latitude, extendedNorth.longitude));
                        pointsList.add(new MapGeoPosition(extendedSouth.latitude, extendedSouth.longitude));
                    }
                }
            } else {
                if (eastPoint != null && westPoint != null) {
                    double currentDistance = GeoUtils.distance(eastPoint, westPoint);
                    if (currentDistance < minDistance) {
                        double offset = (minDistance - currentDistance) / 2.0;

                        LatLng extendedEast = GeoUtils.offsetPosition(eastPoint, offset, 90);
                        LatLng extendedWest = GeoUtils.offsetPosition(westPoint, offset, 270);

                        pointsList.add(new MapGeoPosition(extendedEast.latitude, extendedEast.longitude));
                        pointsList.add(new MapGeoPosition(extendedWest.latitude, extendedWest.longitude));
                    }
                }
            }
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // `myPosition` is dereferenced without a check, so callers must pass a non-null position.
        builder.include(myPosition.getLatLng());

        for (MapGeoPosition point : pointsList) {
            builder.include(point.getLatLng());
        }

        final LatLngBounds bounds = builder.build();
        int screenWidth = ScreenUtils.getScreenWidth();
        int screenHeight = ScreenUtils.getScreenHeight();

        final CameraUpdate cameraUpdate;
        if (screenWidth != 0 && screenHeight != 0) {
            // For example, a 1080 × 2000 screen gives min(1080, 2000) × 0.35 = 378 px on each
            // side.
            int padding = (int) (Math.min(screenWidth, screenHeight) * 0.35);
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, screenWidth, screenHeight, padding);
            new Handler().post(() -> animateCameraUpdate(cameraUpdate));
        }
    }

    private void animateCameraUpdate(CameraUpdate update) {
        if (googleMap != null) {
            googleMap.animateCamera(update);
        }
    }

    @Override
    protected boolean isMapReady() {
        return googleMap != null;
    }

    /**
     * Reconciles the shown markers with a new descriptor list. Stale markers go first, then route
     * checks run. Existing markers are updated or moved, and new ones are created and their
     * key-point animations scheduled. Non-clickable route descriptors are routed to polyline
     * drawing instead of becoming markers.
     */
    @Override
    protected void drawMarkers(List<MapMarkerDescriptor> markers, boolean useAlpha) {
        // A null list or `useAlpha` clears every marker first, so all markers are then created
        // fresh.
        if (markers == null || useAlpha) removeAllMarkers();
        if (googleMap == null || markers == null) return;

        removeStaleMarkers(markers);
        updateRoutesFromOrder();

        // Sorting by key-point time makes the staggered refresh delays below come out in time
        // order. The caller's list is sorted in place.
        Collections.sort(markers, CrewMarkerFactory.getTimeComparator());

        Calendar lastCalendar = null;
        for (MapMarkerDescriptor markerToAdd : markers) {
            if (markerToAdd != null && markerToAdd.isClickable()) {
                // An existing marker is reused when `findMarkerFor` matches it; positive-type
                // markers then only have their alpha refreshed.
                Marker duplicate = findMarkerFor(markerToAdd);
                if (duplicate != null && markerToAdd.getMarkerType() > 0) {
                    duplicate.setAlpha(getMarkerAlpha(markerToAdd));
                }

                if (duplicate == null) {
                    MarkerOptions markerOptions = createMarkerOptions(markerToAdd);

                    Marker marker = googleMap.addMarker(markerOptions);

                    if (marker != null) {
                        if (markerToAdd.getMarkerType() > 0) {
                            marker.setAlpha(getMarkerAlpha(markerToAdd));
                        }

                        // Type -108 is stacked above other negative types (6 over 5), and both
                        // stay above route polylines, circles and positive-type markers left at
                        // the default index.
                        if (markerToAdd.getMarkerType() == -108) {
                            marker.setZIndex(6f);
                        } else if (markerToAdd.getMarkerType() < 0) {
                            marker.setZIndex(5f);
                        }
                        markerItems.put(marker, markerToAdd);
                        // Special markers anchor three quarters down their icon instead of at the
                        // centre.
                        if (!isSpecialMarker(markerToAdd)) {
                            marker.setAnchor(0.5f, 0.5f);
                        } else {
                            marker.setAnchor(0.5f, 0.75f);
                        }
                        // The first new marker with key points starts animating at once. Each
                        // later one waits for the gap between its first key-point time and the
                        // previous one's, floored at 0. For example, times 10:00:00, 10:00:02 and
                        // 10:00:05 give delays of 0, 2000 and 3000 ms, all counted from now.
                        if (lastCalendar == null) {
                            scheduleMarkerRefresh(marker, 0);

                            KeyPoint firstPoint = markerToAdd.getKeyPoints().peek();
                            if (firstPoint != null) {
                                lastCalendar = firstPoint.getTimeInCalendarFormat();
                            }
                        } else {
                            KeyPoint keyPoint = markerToAdd.getKeyPoints().peek();
                            if (keyPoint != null) {
                                Calendar nextCalendar = keyPoint.getTimeInCalendarFormat();

                                long currentDelay = Math.max(nextCalendar.getTimeInMillis() - lastCalendar.getTimeInMillis(), 0);
                                scheduleMarkerRefresh(marker, currentDelay);

                                lastCalendar = nextCalendar;
                            }
                        }
                    }
                } else {
                    // While a crew search is running, the matched marker's icon is rebuilt, so a
                    // change in ripple state shows without recreating the marker.
                    if (OrderProvider.getInstance().isCrewSearching()) {
                        MapMarkerDescriptor dataForMarker = markerItems.get(duplicate);
                        if (dataForMarker != null) {
                            MarkerWithCustomView customView = createMarkerView(markerToAdd, shouldShowRipple(markerToAdd));
                            if (customView != null) {
                                duplicate.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(customView)));
                            }
                        }
                    }
                    // Non-zero types take over the new key points and continue their animation;
                    // type 0 simply jumps to the new position.
                    if (markerToAdd.getMarkerType() != 0) {
                        updateMarkerData(duplicate, markerToAdd);
                        animateMarker(duplicate);
                    } else {
                        moveMarker(duplicate, markerToAdd.getPosition());
                    }
                }
            } else if (markerToAdd != null && !markerToAdd.isClickable() && markerToAdd instanceof RouteMarker) {
                dispatchRouteUpdate((RouteMarker) markerToAdd);
            }
        }
    }

    /**
     * For example, with a view 1800 px tall, a request for 2000 becomes 1800 and a request for 600
     * stays 600.
     */
    private int clampToHeight(int desiredHeight) {
        return Math.min(getHeight(), desiredHeight);
    }

    /**
     * Zooms in smoothly on a point for a double tap by moving the camera every 5 ms. Any earlier
     * run is disposed first, and scrolling stays off until `adjustZoomStep` finishes and schedules
     * the gesture reset.
     */
    private void startZoomAnimation(final LatLng targetPoint, final int maxZoom) {
        if (zoomDisposable != null && !zoomDisposable.isDisposed()) {
            zoomDisposable.dispose();
        }

        if (googleMap != null) {
            startZoom = googleMap.getCameraPosition().zoom;
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
        }

        final long interval = 5;

        // Ticks that arrive while the main thread is busy are dropped instead of queued, so a slow
        // frame skips steps rather than bursting them.
        zoomDisposable = Flowable.interval(0L, interval, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> adjustZoomStep(targetPoint, maxZoom, tick));
    }

    /**
     * Each tick raises the zoom by 0.02 and recentres so that the target stays under the pin. It
     * stops once the zoom reaches 1.125 times `startZoom`, or comes within 0.02 of `maxZoom`. For
     * example, from 14 it stops at 15.75, after about 88 ticks, or at least 440 ms.
     */
    private void adjustZoomStep(LatLng targetPoint, int maxZoom, Long tick) {
        if (targetPoint != null && googleMap != null && googleMap.getCameraPosition().zoom < startZoom * 1.125F &&
                googleMap.getCameraPosition().zoom + 0.02F < maxZoom) {
            MapGeoPosition adjustedZoomPosition = adjustPositionForPin(new MapGeoPosition(
                    targetPoint.latitude, targetPoint.longitude), googleMap.getCameraPosition().zoom + 0.02f, false);
            double nextZoom = googleMap.getCameraPosition().zoom + 0.02f;

            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(adjustedZoomPosition.getLatitude(), adjustedZoomPosition.getLongitude()),
                    (float) Math.min(nextZoom, maxZoom)
            );

            googleMap.moveCamera(cameraUpdate);
            return;
        }

        // On finishing, the ticker is disposed, the bottom padding is restored, gestures come back
        // after 100 ms, and camera moves are allowed again.
        if (googleMap != null) {
            zoomDisposable.dispose();
            googleMap.setPadding(0, 0, 0, clampToHeight(bottomPadding));
            scheduleGestureReset();
            canMoveCamera = true;
        }
    }

    /**
     * Blocks gestures and cancels any pending re-enable, so a reset queued earlier cannot switch
     * scrolling back on during a multi-touch or zoom animation.
     */
    private void disableMapGestures() {
        gesturesAllowed = false;
        gesturesBlocked = true;

        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }

        if (googleMap != null && googleMap.getUiSettings().isScrollGesturesEnabled()) {
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            // Zoom gestures are set off here, and `enableMapGestures` also leaves them off;
            // built-in zoom stays disabled on every path shown.
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    private void enableMapGestures() {
        gesturesAllowed = true;
        gesturesBlocked = false;

        if (googleMap != null && !googleMap.getUiSettings().isScrollGesturesEnabled()) {
            googleMap.getUiSettings().setScrollGesturesEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Re-enables scrolling 100 ms later on the main thread. Each call overwrites `handler` and
     * `runnable`, so `disableMapGestures` can cancel only the latest one.
     */
    private void scheduleGestureReset() {
        handler = new Handler();
        runnable = this::enableMapGestures;
        handler.postDelayed(runnable, 100);
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Returns the camera centre, or the point under the pin tip in pin mode; null without a map.
     */
    @Override
    public MapGeoPosition getCurrentPosition() {
        MapGeoPosition position = new MapGeoPosition();

        if (googleMap != null) {
            boolean pinMode = pinModeEnabled;
            LatLng target = googleMap.getCameraPosition().target;

            if (pinMode) {
                position.setLatitude(target.latitude);
                position.setLongitude(googleMap.getCameraPosition().target.longitude);
                return adjustPositionForPin(position, googleMap.getCameraPosition().zoom, true);
            } else {
                position.setLatitude(target.latitude);
                position.setLongitude(googleMap.getCameraPosition().target.longitude);
                return position;
            }
        } else {
            return null;
        }
    }

    /**
     * Before the map exists, this falls back to the position the map was created with.
     */
    @Override
    public MapGeoPosition getPinPosition() {
        if (googleMap == null) {
            return mapInitialPosition;
        }
        return adjustPositionForPin(new MapGeoPosition(googleMap.getCameraPosition().target.latitude,
                        googleMap.getCameraPosition().target.longitude),
                googleMap.getCameraPosition().zoom, true);
    }

    /**
     * Recentres on a position if `canMoveCamera` allows it, at the current zoom, either animated
     * over 500 ms or instantly. The flag is held false for the move and released in both animation
     * callbacks, so overlapping moves are dropped.
     */
    @Override
    public void moveCamera(MapGeoPosition position, boolean isPinMove) {
        if (!canMoveCamera) return;
        if (googleMap == null || position == null || !position.withCoordinates())
            return;

        // When creating an order, animation happens only if `animationAllowed` is set; otherwise
        // the move is instant.
        if (displayType == DisplayType.CREATE_ORDER)
            isPinMove &= animationAllowed;

        if (!(markersDisplayingType == MapLayer.ORDERS_HISTORY_DETAIL)) {
            googleMap.setPadding(0, 0, 0, clampToHeight(bottomPadding));
        }
        canMoveCamera = false;

        final LatLng currentPoint;
        // In pin mode, the camera is offset so that the position sits under the pin tip. The
        // ripple and departure-with-crews layers centre on the position itself.
        if (pinModeEnabled &&
                markersDisplayingType != MapLayer.RIPPLE_ANIMATION &&
                markersDisplayingType != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
            MapGeoPosition adjustedZoomPosition = adjustPositionForPin(position, googleMap.getCameraPosition().zoom, false);
            currentPoint = new LatLng(adjustedZoomPosition.getLatitude(), adjustedZoomPosition.getLongitude());
        } else {
            currentPoint = new LatLng(position.getLatitude(), position.getLongitude());
        }

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(currentPoint);
        if (isPinMove) {
            if (googleMap != null) {
                googleMap.animateCamera(cameraUpdate, 500, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        canMoveCamera = true;
                    }

                    @Override
                    public void onCancel() {
                        canMoveCamera = true;
                    }
                });
            }
        } else {
            if (googleMap != null) {
                googleMap.moveCamera(cameraUpdate);
                canMoveCamera = true;
            }
        }
    }

    /**
     * A zoom target above 13, with no fit running, animates to the position after a 750 ms delay.
     * Otherwise it falls back to an animated `moveCamera` at the current zoom. A pin move targets
     * the default zoom from the settings; any other move keeps the current zoom.
     */
    @Override
    public void animateCamera(MapGeoPosition position, boolean isPinMove) {
        if (googleMap != null) {
            float newZoomTarget;
            if (isPinMove) {
                newZoomTarget = MapSettings.getInstance().getZoom();
            } else {
                newZoomTarget = googleMap.getCameraPosition().zoom;
            }

            if (newZoomTarget > 13 && !cameraAnimating) {
                cameraAnimating = true;

                new Handler().postDelayed(() -> animateCameraToPosition(position, newZoomTarget), 750);
            } else {
                moveCamera(position, true);
                cameraAnimating = false;
            }
        }
    }

    @Override
    public void onCameraMoved(MapGeoPosition position) {
        if (googleMap != null) {
            googleMap.stopAnimation();
            canMoveCamera = false;
            float defaultZoom = MapSettings.getInstance().getZoom();
            // Already at the default zoom, ticks run every 30 ms with a 3-level step; otherwise
            // every 100 ms with a 10-level step. For example, from 12 towards 16, adding 10 gives
            // 22, which is within 10 of 16, so the camera animates straight to 16. The ticker is
            // disposed on a later tick that reads exactly 16.
            int period = defaultZoom == googleMap.getCameraPosition().zoom ? 30 : 100;
            float zoomStep = period / 10.0F;
            zoomToDefaultDisposable = Flowable.interval(0L, period, TimeUnit.MILLISECONDS)
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tick -> zoomToDefaultStep(position, defaultZoom, zoomStep, period, tick));
        }
    }

    /**
     * The target is clamped to the configured limits when they exist. The camera then steps toward
     * it, snapping to the target once the remaining gap is no larger than one step. The ticker
     * ends only when the zoom equals the target exactly, and it then sets `canMoveCamera` back to
     * true.
     */
    private void zoomToDefaultStep(MapGeoPosition position, float targetZoom, float zoomStep, int duration, Long tick) {
        if (MapSettings.getInstance().hasZoomLimits()) {
            targetZoom = Math.max(MapSettings.getInstance().getMinZoom(), Math.min(targetZoom, MapSettings.getInstance().getMaxZoom()));
        }
        MapGeoPosition adjustedPosition = adjustPositionForPin(position, googleMap.getCameraPosition().zoom, false);
        LatLng target = new LatLng(adjustedPosition.getLatitude(), adjustedPosition.getLongitude());
        float zoom = googleMap.getCameraPosition().zoom;
        if (zoom > targetZoom) {
            zoom -= zoomStep;
        } else if (zoom < targetZoom) {
            zoom += zoomStep;
        } else {
            zoomToDefaultDisposable.dispose();
            canMoveCamera = true;
        }
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(target,
                !(Math.abs(targetZoom - zoom) <= zoomStep) ? zoom : targetZoom);
        googleMap.animateCamera(cameraUpdate, duration, new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onFinish() {
            }
        });
    }

    @Override
    public void stopCameraAnimation() {
        if (googleMap != null) {
            googleMap.stopAnimation();
        }
        cameraAnimating = false;
    }

    private void animateCameraToPosition(MapGeoPosition position, float newZoomTarget) {
        animateCameraZoom(position, newZoomTarget);
    }

    /**
     * Animates to the position and zoom over 2 s. `cameraAnimating` is cleared on cancel or when
     * no further step is needed.
     */
    private void animateCameraZoom(MapGeoPosition position, float newZoomTarget) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position.getLatLng(), newZoomTarget);
        if (googleMap != null)
            googleMap.animateCamera(cameraUpdate, 2000, new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    cameraAnimating = false;
                }

                @Override
                public void onFinish() {
                    // For a ripple with a single address, each finished animation starts another
                    // at 0.04 levels lower. This continues until the target is no longer above 13;
                    // from 16 that is 75 steps of 2 s each.
                    if (newZoomTarget > 13 && isRippleWithSingleAddress()) {
                        animateCameraZoom(position, newZoomTarget - 0.04f);
                    } else {
                        cameraAnimating = false;
                    }
                }
            });
    }

    private void moveMarker(Marker marker, LatLng position) {
        if (marker == null || position == null) return;
        marker.setPosition(position);
    }

    /**
     * Starts the next leg of a marker's key-point path, or shows the marker still with its stored
     * rotation when there is no next leg. Each finished leg calls this again from its end
     * listener, so a marker walks its whole queue one leg at a time.
     */
    private void animateMarker(Marker marker) {
        // This may return an interrupted leg kept from a cancelled animation rather than a new
        // point, so an interrupted marker resumes from where it stopped.
        KeyPoint currentPoint = pollNextKeyPoint(marker);
        MapMarkerDescriptor markerItem = markerItems.get(marker);
        // With no leg left, positive-type markers on the crew screens are redrawn with their last
        // rotation, or the default when it is 0.
        if (currentPoint == null) {
            MapMarkerDescriptor mrk = markerItem;
            if (mrk != null && mrk.getMarkerType() > 0) {
                if (markersDisplayingType == MapLayer.MAIN_SCREEN_CREWS ||
                        markersDisplayingType == MapLayer.PRE_SCREEN_CREWS) {
                    updateMarkerIcon(marker, mrk.getRotation() != 0 ? mrk.getRotation() : BitmapUtils.getDefaultRotation());
                }
            }
            return;
        }
        MapMarkerDescriptor movingMarker = markerItem;

        if (movingMarker == null) return;
        Queue<KeyPoint> pointsList = movingMarker.getKeyPoints();
        if (pointsList.isEmpty()) return;

        KeyPoint nextPoint = pointsList.peek();
        if (nextPoint == null || !nextPoint.withCoordinates()) return;
        // -1 from `getValidRotation` means no usable heading is stored, so the bearing from this
        // point to the next is computed.
        float rotationValue = currentPoint.getValidRotation(nextPoint);
        if (rotationValue == -1) {
            BearingCalculator bearingCalculator = new BearingCalculator();
            rotationValue = bearingCalculator.calculateBearing(currentPoint.getLatLng(), nextPoint.getLatLng());
        }
        if (movingMarker.getMarkerType() > 0) {
            updateMarkerIcon(marker, rotationValue);
        }
        // A cancelled leg stored its remaining time in `actualDuration`; otherwise the leg's
        // planned duration is used.
        long duration = currentPoint.getActualDuration() != 0 ? currentPoint.getActualDuration() : currentPoint.getDuration();

        ValueAnimator translateAnimation = ValueAnimator.ofObject(new BearingCalculator.MarkerRotationEvaluator(),
                currentPoint.getLatLng(), nextPoint.getLatLng());
        // A leg with no movement is not animated: the marker simply waits for its duration, and
        // the next leg starts from its end point.
        if (currentPoint.sameCoordinates(nextPoint)) {
            movingMarker.setCurrentKeyPoint(null);

            scheduleMarkerRefresh(marker, duration);

            if (movingMarker.getMarkerType() == 1) {
                Logger2.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM",
                        String.format(Locale.US, "static1 %1$s in %2$d ms", currentPoint.getLatLng().toString(), duration));
            }

            return;
        } else if (movingMarker.getMarkerType() == 1) {
            Logger2.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM",
                    String.format(Locale.US, "dynamic %1$s -> %2$s rotation %3$.2f in %4$d ms %5$d point in queue",
                            currentPoint.getLatLng().toString(),
                            nextPoint.getLatLng().toString(), rotationValue, duration, pointsList.size()));
        }

        // A linear interpolator gives constant speed along the leg, so consecutive legs join
        // without visible speed changes.
        translateAnimation.setDuration(duration);

        translateAnimation.setInterpolator(linearInterpolator);

        translateAnimation.addUpdateListener(createMarkerUpdateListener(marker, currentPoint, movingMarker));

        translateAnimation.addListener(createMarkerAnimListener(marker, currentPoint, nextPoint, duration, translateAnimation, movingMarker, pointsList));

        // The animator is tracked in `markerAnimators` until its end listener removes it.
        markerAnimators.add(translateAnimation);
        translateAnimation.start();
    }

    /**
     * Redraws a marker's bitmap at a rotation, adding the selection overlay to selectable
     * positive-type markers. Markers without a descriptor are left as they are.
     */
    private void updateMarkerIcon(Marker marker, float rotation) {
        Bitmap markerBitmap;
        MapMarkerDescriptor fake = markerItems.get(marker);
        if (fake != null) {
            markerBitmap = createMarkerBitmap(CrewMarkerFactory.getFallbackIconId(), rotation, fake);
            if (isMarkerSelectable(fake) && fake.getMarkerType() > 0) {
                Bitmap selectionMarkerBitmap = getSelectionBitmap();
                if (selectionMarkerBitmap != null) {
                    markerBitmap = BitmapUtils.overlay(markerBitmap, selectionMarkerBitmap);
                }
            }
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
        }
    }

    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(final Marker marker, final KeyPoint currentPoint,
                                                                            final MapMarkerDescriptor movingMarker) {

        return animation -> onMarkerAnimationUpdate(currentPoint, movingMarker, marker, animation);
    }

    /**
     * Each frame writes the interpolated position back into the current key point. A cancelled leg
     * therefore resumes from where the marker stopped, not from its original start.
     */
    private void onMarkerAnimationUpdate(KeyPoint currentPoint, MapMarkerDescriptor movingMarker, Marker marker, ValueAnimator animation) {
        if (animation.getAnimatedValue() instanceof LatLng) {
            LatLng newValue = (LatLng) animation.getAnimatedValue();
            if (newValue != null) {
                if (currentPoint != null) {
                    currentPoint.setLatLng(newValue);
                }
                if (movingMarker != null) {
                    movingMarker.setCurrentKeyPoint(currentPoint);
                }

                // The pin position follows every animated frame as well as the marker.
                setPinPosition(newValue.latitude, newValue.longitude);

                moveMarker(marker, newValue);
            }
        }
    }

    /**
     * Manages one leg's lifecycle. The start listener records the wall-clock time and clears any
     * leftover remaining time. The end listener either keeps the leg for a resume after a cancel,
     * starts the next leg, or parks the marker on its final point.
     */
    private Animator.AnimatorListener createMarkerAnimListener(final Marker marker, final KeyPoint oldPoint, final KeyPoint newPoint,
                                                               final long duration, final ValueAnimator markerAnimator, final MapMarkerDescriptor movingMarker,
                                                               final Queue<KeyPoint> pointList) {

        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                movingMarker.setAnimationCanceled(false);
                if (movingMarker.getMarkerType() == 1) {
                    Logger2.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation start");
                }
                oldPoint.setStartTimestamp(System.currentTimeMillis());
                oldPoint.setActualDuration(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // For a cancelled leg, the remaining time is stored. For example, a 3000 ms leg
                // cancelled after 1200 ms keeps 1800 ms, and the point stays current, so
                // `pollNextKeyPoint` returns it again.
                if (movingMarker.isAnimationCanceled()) {
                    long passed = System.currentTimeMillis() - oldPoint.getStartTimestamp();
                    if (movingMarker.getMarkerType() == 1) {
                        Logger2.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");
                        Logger2.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM",
                                "onAnimationEnd " + oldPoint.getLatitude() + "," + oldPoint.getLongitude());
                    }
                    oldPoint.setActualDuration(Math.max(duration - passed, 0));
                    movingMarker.setCurrentKeyPoint(oldPoint);
                } else {
                    if (movingMarker.getMarkerType() == 1) {
                        Logger2.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation finished");
                    }
                    // The queue still has points, so the current leg is cleared and the next one
                    // starts right away. If the queue is empty, the end point becomes current, so
                    // a re-created marker appears there.
                    if (!pointList.isEmpty()) {
                        movingMarker.setCurrentKeyPoint(null);
                        animateMarker(marker);
                    } else {
                        movingMarker.setCurrentKeyPoint(newPoint);
                    }
                }
                markerAnimators.remove(markerAnimator);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                movingMarker.setAnimationCanceled(true);//mark this marker for restart, do not overwrite point
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }

    /**
     * Returns the leg to animate next. It returns null for unknown markers, negative types, or
     * queues holding one point or fewer. Otherwise a stored current point with coordinates wins,
     * which resumes a cancelled leg; failing that, the head of the queue is taken, leaving the
     * next point to be peeked as the destination.
     */
    private KeyPoint pollNextKeyPoint(Marker marker) {
        if (marker == null) return null;

        MapMarkerDescriptor fake = markerItems.get(marker);
        if (fake != null) {
            if (fake.getMarkerType() != null && fake.getMarkerType() >= 0) {
                Queue<KeyPoint> pointsList = fake.getKeyPoints();
                if (pointsList.size() <= 1) return null;
                KeyPoint oldPoint = fake.getCurrentKeyPoint();//repeat for cancel
                if (oldPoint != null && oldPoint.withCoordinates())
                    return oldPoint;
                else return pointsList.poll();
            } else return null;
        } else {
            return null;
        }
    }

    @Override
    public float getCurrentZoom() {
        if (googleMap != null) {
            return googleMap.getCameraPosition().zoom;
        }

        return -1.0f;
    }

    @Override
    public void setZoom(float zoom) {
        if (googleMap != null) {
            MapSettings mapSettings = MapSettings.getInstance();
            float minZoom = mapSettings.hasZoomLimits() ? mapSettings.getMinZoom() : googleMap.getMinZoomLevel();
            float maxZoom = mapSettings.hasZoomLimits() ? mapSettings.getMaxZoom() : googleMap.getMaxZoomLevel();
            // An out-of-range request is ignored, not clamped; for example, 19 with a maximum of
            // 18 leaves the zoom unchanged.
            if (zoom > maxZoom || zoom < minZoom) return;
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        }
    }

    @Override
    public void onPinMoved() {
        if (googleMap != null) {
            float maxZoom = MapSettings.getInstance().getMaxZoom();
            // Jumps without animation to the configured maximum zoom, even when `hasZoomLimits` is
            // false.
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(maxZoom));
        }
    }

    /**
     * Removes every route and track polyline and stops both track animations. Markers are removed
     * only when `clearOrderListeners` is true, so a partial clear keeps marker animations running.
     */
    @Override
    public void clearMap(boolean clearOrderListeners) {
        if (clearOrderListeners) {
            removeAllMarkers();
        }

        clearTrackPolylines();

        cancelTrackTask();
        cancelOrderTrackTask();

        clearRoutePolylines();

        removeSourceTrack();

        removeStopsRoute();

        removeReleaseRoute();
        removeSourceRoute();

        removeAnimTrack();
    }

    @Override
    protected LatLng getMapCurrentPoint() {
        LatLng centerPoint = null;
        Point center = getTouchEventMiddlePoint();
        if (googleMap != null && center != null) {
            centerPoint = googleMap.getProjection().fromScreenLocation(center);
        }
        return centerPoint;
    }

    @Override
    public MapGeoPosition screenToGeoPosition(double x, double y) {
        // The tap point is moved up by the road-event offset and kept at y ≥ 0. For example, a y
        // of 50 with an 80 px offset becomes 0.
        double dpiY = (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        y -= dpiY;
        if (googleMap != null) {
            Point point = new Point((int) x, (int) Math.max(y, 0));
            LatLng geoPoint = googleMap.getProjection().fromScreenLocation(point);
            return new MapGeoPosition(geoPoint.latitude, geoPoint.longitude);
        }
        return null;
    }

    /**
     * The old descriptor stays bound to the marker and only takes over the new key-point queue, so
     * its current point and cancel state survive the update.
     */
    private void updateMarkerData(Marker marker, MapMarkerDescriptor newFake) {
        MapMarkerDescriptor oldFake = markerItems.get(marker);
        if (oldFake != null && oldFake != newFake) {
            oldFake.setKeyPoints(newFake.getKeyPoints());
        }
    }

    private void removeAllMarkers() {
        for (Marker marker : markerItems.keySet()) {
            marker.remove();
        }
        markerItems.clear();
    }

    // removes markers that are gone from the new list or have to be redrawn
    private void removeStaleMarkers(List<MapMarkerDescriptor> markers) {
        // Removals are collected first and applied after the loop, because removing from
        // `markerItems` while iterating its key set would fail.
        List<Marker> markersToRemove = new ArrayList<>();
        for (Marker markerToCheck : markerItems.keySet()) {
            if (markerToCheck == null) continue;
            MapMarkerDescriptor fakeToCheck = markerItems.get(markerToCheck);
            if (fakeToCheck == null || fakeToCheck.getMarkerType() == null) continue;

            // A marker survives this first test only if the new list contains its descriptor and
            // it is either a negative type or still positioned as its list counterpart says.
            // Survivors are then checked by type below.
            if (containsMarker(markers, fakeToCheck) && (fakeToCheck.getMarkerType() < 0 ||
                    (containsMarker(markers, fakeToCheck) && isSameMarkerPosition(markerToCheck,
                            findMatchingItem(fakeToCheck, markers), fakeToCheck)))) {
                // Positive types stay only when their ripple display still matches
                // `shouldShowRipple`; otherwise they are recreated with the right view.
                if (fakeToCheck.getMarkerType() > 0) {
                    if (rippleShown == shouldShowRipple(fakeToCheck)) {
                        continue;
                    }
                } else {
                    // Type 0 is always kept at this stage.
                    if (fakeToCheck.getMarkerType() >= 0) {
                        continue;
                    }
                    MapMarkerDescriptor fakeFromList = findMarkerById(fakeToCheck.getMarkerType(), markers);
                    switch (fakeToCheck.getMarkerType()) {
                        case -108:
                            // Type -108 stays only while the stops/buses/addresses layer is shown.
                            if (markersDisplayingType == MapLayer.STOPS_BUSES_ADDRESSES &&
                                    containsMarker(markers, fakeToCheck))
                                continue;
                            break;
                        // Type -105 stays while no road-event refresh is pending and now lies in
                        // its date range. Otherwise it is removed and the pending flag is cleared,
                        // so one refresh removes road-event markers only once.
                        case -105:
                            if (!RoadEventsManager.getInstance().isPending() &&
                                    isInTimeRange(fakeToCheck.getStartDate(), fakeToCheck.getEndDate()))
                                continue;
                            RoadEventsManager.getInstance().setPending(false);
                            break;
                        // Type -103 is reconsidered only in the departure, main, ripple and
                        // ordered-crew layers. A different marker or a changed ripple state
                        // removes it; in any other layer it is removed straight away.
                        case -103:
                            if (markersDisplayingType != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                    && markersDisplayingType != MapLayer.MAIN_SCREEN_CREWS
                                    && markersDisplayingType != MapLayer.RIPPLE_ANIMATION
                                    && markersDisplayingType != MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                    && markersDisplayingType != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                break;
                            }
                            if (!isSameMarker(fakeToCheck, fakeFromList)) {
                                markersToRemove.add(markerToCheck);
                            }
                            if (rippleShown != shouldShowRipple(fakeToCheck)) {
                                break;
                            }
                            continue;
                        // Type -102 stays only while the list still contains it at the same
                        // position.
                        case -102:
                            if (!containsMarker(markers, fakeToCheck) || fakeFromList != null &&
                                    !BearingCalculator.isSamePosition(fakeFromList.getPosition(), fakeToCheck.getPosition()))
                                break;
                            continue;
                        // Type -101 on the main screen stays while the same marker remains in the
                        // list. In the departure, ripple and ordered-crew layers it follows the
                        // same rules as -103, and in pre-screen or any other layer it is removed.
                        case -101:
                            if (markersDisplayingType == MapLayer.MAIN_SCREEN_CREWS) {
                                if (!isSameMarker(fakeToCheck, fakeFromList))
                                    break;
                                continue;
                            }
                            if (markersDisplayingType == MapLayer.PRE_SCREEN_CREWS
                                    || markersDisplayingType != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                    && markersDisplayingType != MapLayer.RIPPLE_ANIMATION
                                    && markersDisplayingType != MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                    && markersDisplayingType != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                break;
                            }
                            if (!isSameMarker(fakeToCheck, fakeFromList)) {
                                markersToRemove.add(markerToCheck);
                            }
                            if (rippleShown != shouldShowRipple(fakeToCheck)) {
                                break;
                            }
                            continue;
                        // Type -100 is removed when its free state changes or it is no longer the
                        // same marker. On the main screen it also needs an equal tag id, and
                        // elsewhere it follows the -103 rules.
                        case -100:
                            if (fakeFromList != null && fakeToCheck.isFree() != fakeFromList.isFree()
                                    || !isSameMarker(fakeToCheck, fakeFromList)) {
                                break;
                            }
                            if (markersDisplayingType == MapLayer.MAIN_SCREEN_CREWS) {
                                Integer idInList = getMarkerTagId(fakeFromList);
                                Integer idInToCheck = getMarkerTagId(fakeToCheck);

                                if (idInList == null || idInToCheck == null || !idInList.equals(idInToCheck)) {
                                    break;
                                }
                                continue;
                            }
                            if (markersDisplayingType != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                    && markersDisplayingType != MapLayer.RIPPLE_ANIMATION
                                    && markersDisplayingType != MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                    && markersDisplayingType != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                break;
                            }
                            if (!isSameMarker(fakeToCheck, fakeFromList)) {
                                markersToRemove.add(markerToCheck);
                            }
                            if (rippleShown != shouldShowRipple(fakeToCheck)) {
                                break;
                            }
                            continue;
                        default:
                            continue;
                    }
                }
            }
            markersToRemove.add(markerToCheck);
        }

        for (Marker marker : markersToRemove) {
            markerItems.remove(marker);
            marker.remove();
        }
    }

    /**
     * Treats markers as matching when their highlight states agree and, for descriptors on a key
     * point, when the live marker sits at the listed position. Positions are compared after
     * rounding to 5 decimals, about 1 m.
     */
    private boolean isSameMarkerPosition(Marker marker, MapMarkerDescriptor listItem, MapMarkerDescriptor markerItem) {
        if (marker == null || listItem == null || markerItem == null) return false;

        if (listItem.isHighlighted() && !markerItem.isHighlighted() || !listItem.isHighlighted() && markerItem.isHighlighted()) {
            return false;
        }
        if (listItem.isOnKeyPoint()) {
            LatLng markerPosition = new LatLng(NumberUtils.round(marker.getPosition().latitude, 5),
                    NumberUtils.round(marker.getPosition().longitude, 5));
            // A listed position with a latitude or longitude of 0 or less never matches.
            if (listItem.getPosition() != null && listItem.getPosition().latitude > 0.0
                    && listItem.getPosition().longitude > 0.0) {
                return new LatLng(NumberUtils.round(listItem.getPosition().latitude, 5),
                        NumberUtils.round(listItem.getPosition().longitude, 5)).equals(markerPosition);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the first list entry with the same marker type, or null; later entries of that type
     * are never considered.
     */
    private MapMarkerDescriptor findMatchingItem(MapMarkerDescriptor fake, List<MapMarkerDescriptor> markers) {
        if (markers == null || markers.isEmpty() || fake == null) return null;

        for (MapMarkerDescriptor f : markers) {
            if (f.getMarkerType().equals(fake.getMarkerType())) {
                return f;
            }
        }

        return null;
    }

    /**
     * Finds the live marker for a descriptor. Non-negative types match by type id; special markers
     * match negative types by id too. Other negative types match by position: type -102 against
     * its stored descriptor position, the rest against the marker's current map position.
     */
    private Marker findMarkerFor(MapMarkerDescriptor fakeFromList) {
        if (fakeFromList == null) return null;

        for (Marker existingMarker : markerItems.keySet()) {
            MapMarkerDescriptor existingFake = markerItems.get(existingMarker);
            if (existingFake != null && existingFake.getMarkerType() != null &&
                    existingFake.getMarkerType() >= 0) {
                Integer fakeId = existingFake.getMarkerType();

                if (fakeFromList.getMarkerType() != null && fakeFromList.getMarkerType().equals(fakeId)) {
                    return existingMarker;
                }
            } else if (existingFake != null && existingFake.getMarkerType() != null && existingFake.getMarkerType() < 0) {
                final Integer fakeId = existingFake.getMarkerType();
                if (isSpecialMarker(fakeFromList)) {
                    if (fakeFromList.getMarkerType() != null && fakeFromList.getMarkerType().equals(fakeId)) {
                        return existingMarker;
                    }
                } else {
                    if (fakeId == -102) {
                        if (BearingCalculator.isSamePosition(fakeFromList.getPosition(), existingFake.getPosition())) {
                            return existingMarker;
                        }
                    } else {
                        if (BearingCalculator.isSamePosition(fakeFromList.getPosition(), existingMarker.getPosition())) {
                            return existingMarker;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Picks the drawing routine from the route's marker type. In the history layers, type -104 is
     * drawn at once as a single polyline; elsewhere it gets the segment animation. Unknown types
     * are ignored.
     */
    public void dispatchRouteUpdate(RouteMarker routeItem) {
        if (routeItem == null) return;
        switch (routeItem.getMarkerType()) {
            case -104: {

                if (markersDisplayingType == MapLayer.SPECIAL_TRANSPORT_HISTORY
                        || markersDisplayingType == MapLayer.ORDERS_HISTORY
                        || markersDisplayingType == MapLayer.ORDERS_HISTORY_DETAIL) {
                    drawSourceTrack(routeItem);
                } else {
                    drawOrderTrack(routeItem);
                }
                break;
            }
            case -107:
                handleCrewRoute(routeItem);
                break;

            case -106:
                drawReleaseRoute(routeItem);
                break;

            case -109:
                drawStopsRoute(routeItem);
                break;
        }
    }

    /**
     * Draws the crew track as short segments that appear one per tick from the end toward the
     * start. After a 1000 ms pause the track is cleared and drawn again, repeating until
     * `cancelTrackTask` disposes the task.
     */
    private void drawTrackRoute(RouteMarker newTrack) {
        if (newTrack == null) return;
        if (newTrack.getSegments() == null)
            setBalancedTrack(newTrack);
        MapGeoPosition[] points = getTrackPositions(newTrack);
        if (points != null && points.length > 0 && googleMap != null) {
            needTrackRebuild = false;

            final int trackSize = points.length;

            // More than 100 points are grouped into segments of `trackSize / 100` points; for
            // example, 250 points give segments of 2 points each.
            int scaleFactor = 1;
            if (trackSize > 100) {
                scaleFactor = Math.max(1, trackSize / 100);
            }

            // Only slots at multiples of the scale factor are filled, so with 250 points entries
            // 0, 2, …, 248 of a 500-slot array hold options and the rest stay null.
            int totalPolylines = trackSize * scaleFactor;
            PolylineOptions[] polylineOptions = new PolylineOptions[totalPolylines];

            for (int i = 0; i < trackSize; i += scaleFactor) {
                // Each segment also takes the first point of the next one, so the pieces join.
                // Past the end, `copyOfRange` pads with nulls, which the loop below skips.
                MapGeoPosition[] geoPositions = Arrays.copyOfRange(points, i, i + scaleFactor + 1);
                if (geoPositions.length > 0) {
                    PolylineOptions newPolyline = new PolylineOptions()
                            .width(newTrack.getStandardWidth())
                            .color(newTrack.getColor())
                            .geodesic(true);
                    for (MapGeoPosition pos : geoPositions) {
                        if (pos != null && pos.withCoordinates()) {
                            newPolyline.add(new LatLng(pos.getLatitude(), pos.getLongitude()));
                        }
                    }
                    polylineOptions[i] = newPolyline;
                }
            }

            // The tick period comes from `calculateZoomPadding` for this point count.
            if (totalPolylines > 0) {
                final long delay = 1000;
                final long pause = calculateZoomPadding(points.length, false);
                // segments are added one per tick, then the track is redrawn after a pause
                trackDisposable = Flowable.interval(pause, TimeUnit.MILLISECONDS)
                        .take(trackSize)
                        .map(GoogleMapView::incrementTrackTick)
                        .onBackpressureDrop()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(tickCount -> drawTrackPolylineAt(trackSize, polylineOptions, tickCount))
                        .filter(tickCount -> isCountReached(trackSize, tickCount))
                        .delay(delay, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(tickCount -> showTrackAnimated(newTrack, tickCount))
                        .subscribe(tickCount -> noOpTick(tickCount), Logger2.getInstance()::logException);
            }
        }
    }

    private static boolean isCountReached(int targetTickCount, Long tickCount) {
        return tickCount >= targetTickCount;
    }

    /**
     * Ticks run from 1 to `trackSize`, so slots are drawn from the last down to slot 0. Null slots
     * are skipped by `addTrackPolyline`; with a scale factor of 2, only every second tick adds a
     * segment.
     */
    private void drawTrackPolylineAt(int trackSize, PolylineOptions[] polylineOptions, Long tickCount) {
        addTrackPolyline(polylineOptions[trackSize - tickCount.intValue()]);
    }

    private static void noOpTick(Long tickCount) {
        //no-op
    }

    /**
     * Starting the next cycle from inside the previous pipeline replaces `trackDisposable`, so
     * `cancelTrackTask` always stops the newest cycle.
     */
    private void showTrackAnimated(RouteMarker newTrack, Long tickCount) {
        currentTrack = newTrack;

        clearTrackPolylines();

        MapGeoPosition[] points = getTrackPositions(newTrack);
        if (points == null || points.length == 0) {
            setBalancedTrack(newTrack);
        }

        drawTrackRoute(newTrack);
    }

    /**
     * Draws the full track once, in the background colour, beneath the animated segments. It does
     * nothing while a background track already exists.
     */
    private void drawAnimTrack(RouteMarker newTrack) {
        if (animTrackPolyline != null || newTrack == null || googleMap == null) return;

        if (newTrack.getSegments() == null)
            setBalancedTrack(newTrack);

        MapGeoPosition[] points = getTrackPositions(newTrack);
        if (points != null && points.length > 0) {
            PolylineOptions polylineOptions = new PolylineOptions()
                    .width(newTrack.getStandardWidth())
                    .color(getAnimTrackBackgroundColor())
                    .geodesic(true);
            for (MapGeoPosition point : points) {
                polylineOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
            }
            animTrackPolyline = googleMap.addPolyline(polylineOptions);
            animTrackPolyline.setZIndex(3);
        }
    }

    /**
     * Setting `needTrackRebuild` is what allows `handleCrewRoute` to draw the crew track again.
     */
    private void cancelTrackTask() {
        if (trackDisposable != null) {
            trackDisposable.dispose();
            trackDisposable = null;
        }
        needTrackRebuild = true;
    }

    private void cancelOrderTrackTask() {
        if (orderTrackDisposable != null) {
            orderTrackDisposable.dispose();
            orderTrackDisposable = null;
        }
        needOrderTrackRebuild = true;
    }

    /**
     * Unlike `removeRoutePolylines`, this also empties the list and forgets `currentTrack`, which
     * lets `drawOrderTrack` build a new track.
     */
    private void clearRoutePolylines() {
        if (googleMap != null && !routePolylines.isEmpty()) {
            for (Polyline polyline : routePolylines) {
                if (polyline != null) polyline.remove();
            }
        }
        routePolylines.clear();

        currentTrack = null;
    }

    /**
     * Passing false removes the segments from the map but keeps the list non-empty, which blocks
     * `drawOrderTrack` until the list is cleared.
     */
    private void removeRoutePolylines(boolean clearLinesList) {
        if (googleMap != null && !routePolylines.isEmpty()) {
            for (Polyline polyline : routePolylines) {
                if (polyline != null) polyline.remove();
            }
        }
        if (clearLinesList) {
            routePolylines.clear();
        }
    }

    private void clearTrackPolylines() {
        if (!trackPolylines.isEmpty() && googleMap != null) {
            for (Polyline polyline : trackPolylines) {
                if (polyline != null) polyline.remove();
            }
        }
        trackPolylines.clear();
    }

    private void removeSourceTrack() {
        if (sourceTrackPolyline != null) {
            sourceTrackPolyline.remove();
            sourceTrackPolyline = null;
            sourceTrack = null;
        }
    }

    /**
     * Null options, such as the unfilled slots of the segment array, are skipped.
     */
    private void addTrackPolyline(PolylineOptions polylineOptions) {
        if (googleMap == null || polylineOptions == null) return;

        Polyline polyline = googleMap.addPolyline(polylineOptions);
        polyline.setZIndex(2);

        trackPolylines.add(polyline);
    }

    private void addRoutePolyline(PolylineOptions polylineOptions) {
        if (googleMap == null || polylineOptions == null) return;

        Polyline polyline = googleMap.addPolyline(polylineOptions);
        polyline.setZIndex(2);

        routePolylines.add(polyline);
    }

    /**
     * Drawn once. A later call is ignored until `updateRoutesFromOrder` or `clearMap` removes the
     * route, so a changed release route has to be removed first.
     */
    private void drawReleaseRoute(RouteMarker routeItem) {
        if (releaseRoutePolyline != null || releaseRoute != null) return;

        MapGeoPosition[] sourceTrackPoints = routeItem.getPath();
        if (sourceTrackPoints != null && sourceTrackPoints.length > 0 && googleMap != null) {
            PolylineOptions sourceRoutePolylineOptions = new PolylineOptions()
                    .width(routeItem.getStandardWidth())
                    .color(routeItem.getColor())
                    .geodesic(true);
            for (MapGeoPosition pos : sourceTrackPoints) {
                sourceRoutePolylineOptions.add(new LatLng(pos.getLatitude(), pos.getLongitude()));
            }
            releaseRoutePolyline = googleMap.addPolyline(sourceRoutePolylineOptions);
            releaseRoutePolyline.setZIndex(3);
            releaseRoute = routeItem;
        }
    }

    private void removeReleaseRoute() {
        if (releaseRoutePolyline != null) {
            releaseRoutePolyline.remove();
            releaseRoutePolyline = null;
            releaseRoute = null;
        }
    }

    private void drawSourceRoute(RouteMarker routeItem) {
        if (sourceRoutePolyline != null || sourceRoute != null) return;

        MapGeoPosition[] sourceTrackPoints = routeItem.getPath();
        if (sourceTrackPoints != null && sourceTrackPoints.length > 0 && googleMap != null) {
            PolylineOptions sourceRoutePolylineOptions = new PolylineOptions()
                    .width(routeItem.getStandardWidth())
                    .color(routeItem.getColor())
                    .geodesic(true);
            for (MapGeoPosition pos : sourceTrackPoints) {
                sourceRoutePolylineOptions.add(new LatLng(pos.getLatitude(), pos.getLongitude()));
            }
            sourceRoutePolyline = googleMap.addPolyline(sourceRoutePolylineOptions);
            sourceRoutePolyline.setZIndex(2);
            sourceRoute = routeItem;
        }
    }

    private void removeSourceRoute() {
        if (sourceRoutePolyline != null) {
            sourceRoutePolyline.remove();
            sourceRoutePolyline = null;
            sourceRoute = null;
        }
    }

    private void removeAnimTrack() {
        if (animTrackPolyline != null) {
            animTrackPolyline.remove();
            animTrackPolyline = null;
        }
    }

    /**
     * Drawn only while route display is on, and only once per selection. The route id is saved so
     * that `updateRoutesFromOrder` can detect a different selected route.
     */
    private void drawStopsRoute(RouteMarker routeItem) {
        if (!RouteManager.getInstance().isRouteShown()) return;
        if (stopsRoutePolyline != null || stopsRoute != null) return;

        MapGeoPosition[] mapRoute = routeItem.getPath();
        if (mapRoute != null && mapRoute.length > 0 && googleMap != null) {
            PolylineOptions sourceRoutePolylineOptions = new PolylineOptions()
                    .width(routeItem.getStandardWidth())
                    .color(routeItem.getRouteColor())
                    .geodesic(true);
            for (MapGeoPosition pos : mapRoute) {
                sourceRoutePolylineOptions.add(new LatLng(pos.getLatitude(), pos.getLongitude()));
            }
            stopsRoutePolyline = googleMap.addPolyline(sourceRoutePolylineOptions);
            stopsRoutePolyline.setZIndex(2);
            stopsRoute = routeItem;
            stopsRouteId = routeItem.getRouteId();
        }
    }

    private void removeStopsRoute() {
        if (stopsRoutePolyline != null) {
            stopsRoutePolyline.remove();
            stopsRoutePolyline = null;
            stopsRoute = null;
            stopsRouteId = 0;
        }
    }

    /**
     * Animated crew routes are rebuilt only when `needTrackRebuild` is set, which keeps an
     * animation running across repeated marker updates. Static ones become the single source
     * route.
     */
    private void handleCrewRoute(RouteMarker routeItem) {
        if (routeItem.isAnimated()) {
            if (needTrackRebuild) {
                clearTrackPolylines();
                cancelTrackTask();
                setBalancedTrack(routeItem);

                drawAnimTrack(routeItem);
                drawTrackRoute(routeItem);
            }
        } else {
            drawSourceRoute(routeItem);
        }
    }

    /**
     * Animates the order track as segments and then replaces them with one full polyline. It
     * returns early, clearing order track state, when there is no path or bus, delivery or partner
     * types are selected. It also returns early while segments, a current track or a non-drawable
     * route remain.
     */
    private void drawOrderTrack(RouteMarker newTrack) {
        if (newTrack == null || newTrack.getPath() == null ||
                (newTrack.getPath() != null && newTrack.getPath().length == 0) || CrewTypesCache.getInstance().isBusesSelected() ||
                CrewTypesCache.getInstance().isDeliverySelected() ||
                CrewTypesCache.getInstance().isPartnerSelected()) {
            cancelOrderTrackTask();
            clearRoutePolylines();
            removeSourceTrack();
            sourceTrack = null;
            return;
        }
        if (!routePolylines.isEmpty()) return;
        if (currentTrack != null) return;
        if (!this.isRouteDrawable()) return;
        if (googleMap == null) return;
        currentTrack = newTrack;

        if (currentTrack.getSegments() == null)
            setBalancedOrderTrack(newTrack);

        // When `isRouteVisibleInBounds` reports every point visible, the array goes through
        // `CollectionUtils.reverse` before segmenting, which decides the end the drawing starts
        // from.
        MapGeoPosition[] routePoints = getRoutePositionsOrNull(newTrack);
        boolean isAllPointsVisibleOnMap = isRouteVisibleInBounds(routePoints);
        if (isAllPointsVisibleOnMap) {
            CollectionUtils.reverse(routePoints);
        }

        // `currentTrack` is already set at this point, so returning here still blocks further
        // order-track draws until the track is cleared.
        if (!needOrderTrackRebuild || routePoints == null || routePoints.length <= 1) return;
        needOrderTrackRebuild = false;

        final int routeLength = routePoints.length;

        int scaleFactor = 1;
        if (routeLength > 100) {
            scaleFactor = Math.max(1, routeLength / 100);
        }

        int totalPolylines = routeLength * scaleFactor;
        PolylineOptions[] polylines = new PolylineOptions[totalPolylines];

        for (int i = 0; i < routeLength; i += scaleFactor) {
            MapGeoPosition[] pathSegment = Arrays.copyOfRange(routePoints, i, i + scaleFactor + 1);

            if (pathSegment.length > 0) {
                PolylineOptions polyline = new PolylineOptions()
                        .width(newTrack.getStandardWidth())
                        .color(newTrack.getColor())
                        .geodesic(true);
                for (MapGeoPosition position : pathSegment) {
                    if (position != null && position.withCoordinates()) {
                        polyline.add(new LatLng(position.getLatitude(), position.getLongitude()));
                    }
                }
                polylines[i] = polyline;
            }
        }

        // Any full source track is removed first so that the segments draw onto a clean route; the
        // segment scheme is the same as in `drawTrackRoute`.
        if (totalPolylines > 0) {
            removeSourceTrack();
            final long interval = calculateZoomPadding(routePoints.length, true);
            final long delay = 1000;
            orderTrackDisposable = Flowable.interval(interval, TimeUnit.MILLISECONDS)
                    .take(routeLength)
                    .map(GoogleMapView::incrementTick)
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(tickCount -> drawSourcePolylineAt(routeLength, polylines, tickCount))
                    .filter(tickCount -> isDelayReached(routeLength, tickCount))
                    .delay(delay, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(tickCount -> setCurrentTrack(newTrack, tickCount))
                    .subscribe(tickCount -> onTrackTick(newTrack, tickCount), Logger2.getInstance()::logException);
        }
    }

    private static boolean isDelayReached(int targetTickCount, Long tickCount) {
        return tickCount >= targetTickCount;
    }

    private void drawSourcePolylineAt(int routeLength, PolylineOptions[] polylines, Long tickCount) {
        addRoutePolyline(polylines[routeLength - tickCount.intValue()]);
    }

    private void setCurrentTrack(RouteMarker newTrack, Long tickCount) {
        currentTrack = newTrack;
    }

    /**
     * At the end of the animation the full track is drawn and the segments leave the map. Their
     * list is kept, and `needOrderTrackRebuild` is set again for the next rebuild.
     */
    private void onTrackTick(RouteMarker newTrack, Long tickCount) {
        needOrderTrackRebuild = true;
        drawSourceTrack(newTrack);
        removeRoutePolylines(false);
    }

    /**
     * Draws the whole track as one polyline, at most once until it is removed. It does nothing for
     * bus, delivery or partner selections or when the route is not drawable.
     */
    private void drawSourceTrack(RouteMarker newTrack) {
        if (CrewTypesCache.getInstance().isBusesSelected() ||
                CrewTypesCache.getInstance().isDeliverySelected() ||
                CrewTypesCache.getInstance().isPartnerSelected()) {
            return;
        }
        if (sourceTrackPolyline != null || sourceTrack != null) return;
        if (!this.isRouteDrawable()) return;

        MapGeoPosition[] sourceTrackPoints = newTrack.getPath();
        if (sourceTrackPoints != null && sourceTrackPoints.length > 0 && googleMap != null) {
            PolylineOptions sourceTrackOptions = new PolylineOptions()
                    .width(newTrack.getStandardWidth())
                    .color(newTrack.getColor())
                    .geodesic(true);
            for (MapGeoPosition pos : sourceTrackPoints) {
                sourceTrackOptions.add(new LatLng(pos.getLatitude(), pos.getLongitude()));
            }
            sourceTrackPolyline = googleMap.addPolyline(sourceTrackOptions);
            sourceTrackPolyline.setZIndex(2);

            sourceTrack = newTrack;
        }
    }

    /**
     * `interval` counts from 0, so adding 1 turns each value into the number of ticks so far, from
     * 1 to the route length.
     */
    private static Long incrementTick(Long tickCount) {
        return tickCount + 1;
    }

    private static Long incrementTrackTick(Long tickCount) {
        return tickCount + 1;
    }

    @Override
    public void onMapReady() {
    }

    /**
     * Fades the circle fill from `circleFillColor` to `circleTargetColor` over 5.5 s. When the
     * fade ends or is cancelled, the circle is taken off the map and out of `accuracyCircles`.
     */
    public void updateCircleFill(Circle accuracyCircle) {
        ValueAnimator animator = new ValueAnimator();
        animator.setIntValues(circleFillColor, circleTargetColor);

        animator.setEvaluator(argbEvaluator);

        animator.addUpdateListener(animation -> updateCircleFillColor(accuracyCircle, animation));

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                accuracyCircles.remove(accuracyCircle);
                accuracyCircle.remove();
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (accuracyCircle != null) {
                    accuracyCircles.remove(accuracyCircle);
                    accuracyCircle.remove();
                }
                super.onAnimationEnd(animation);
            }
        });

        animator.setDuration(5500);
        animator.start();
    }

    private static void updateCircleFillColor(Circle circle, ValueAnimator animation) {
        circle.setFillColor((Integer) animation.getAnimatedValue());
    }

    /**
     * The value runs from the third argument to the second, so `addDepartureCircle`, passing
     * (screen width, 0), grows the radius from 0 up to the width.
     */
    public void animateCircleRadius(Circle accuracyCircle, double fromRadius, double toRadius) {
        ValueAnimator animator = ValueAnimator.ofFloat((float) toRadius, (float) fromRadius);
        animator.addUpdateListener(animation -> updateCircleRadius(accuracyCircle, animation));
        animator.setDuration(7000);
        animator.start();
    }

    private static void updateCircleRadius(Circle circle, ValueAnimator animation) {
        circle.setRadius((Float) animation.getAnimatedValue());
    }

    private CircleOptions createCircleOptions(LatLng center) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(center);
        circleOptions.radius(0);
        circleOptions.fillColor(circleFillColor);
        circleOptions.strokeColor(0);
        // A stroke colour of 0 is fully transparent, so only the fill shows. Z-index 4 places the
        // circle above routes and below markers with a raised index.
        circleOptions.zIndex(4);
        return circleOptions;
    }

    /**
     * Applies the configured min and max zoom as SDK preferences when limits exist, then jumps to
     * the default zoom from the settings.
     */
    protected void applyZoomLimits() {
        if (MapSettings.getInstance().hasZoomLimits()) {
            int minZoom = MapSettings.getInstance().getMinZoom();
            int maxZoom = MapSettings.getInstance().getMaxZoom();
            if (googleMap != null) {
                googleMap.setMinZoomPreference(minZoom);
                googleMap.setMaxZoomPreference(maxZoom);
            }
        }

        CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(MapSettings.getInstance().getZoom());
        if (googleMap != null) googleMap.moveCamera(cameraUpdate);
    }

    private MarkerOptions createMarkerOptions(MapMarkerDescriptor fake) {
        LatLng fakePosition = fake.getPosition();
        // A descriptor that is partway through a leg is placed at its current key point, so a
        // re-created marker continues from where the old one was.
        LatLng usePosition = (fake.getCurrentKeyPoint() != null && fake.getCurrentKeyPoint().getLatLng() != null) ? fake.getCurrentKeyPoint().getLatLng() : fakePosition;
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(usePosition);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(createMarkerView(fake, shouldShowRipple(fake)))));
        return markerOptions;
    }

    /**
     * Starts the marker's next leg after a delay. The timer runs off the main thread and the
     * callback on it, and the subscription is held in `animationDisposable` so it can be disposed
     * together with the others.
     */
    private void scheduleMarkerRefresh(Marker marker, long delay) {
        Disposable disposable = Completable.timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> refreshMarker(marker),
                        Logger2.getInstance()::logException);

        animationDisposable.add(disposable);
    }

    private void refreshMarker(Marker marker) {
        animateMarker(marker);
    }

    /**
     * Dimming applies only while buses are selected. The assigned crew of an active prior order,
     * and buses that are neither of a visible type nor active, get 0.5 on Google maps or 0.65
     * otherwise; everything else stays fully opaque.
     */
    protected float getMarkerAlpha(MapMarkerDescriptor fake) {
        boolean isBusSelected = isBusSelected();
        if (!isBusSelected) return 1.0f;

        if (isOrderActive() && isAssignedCrewMarker(fake)) {
            boolean isCheckOrBreak = OrderProvider.getInstance().isOrderPrior();
            if (isCheckOrBreak) {
                return mapType == MapSettings.MapProvider.GOOGLE ? 0.5f : 0.65f;
            }
            return 1.0f;
        }

        final boolean visibleType = isTypeVisible(fake.getMarkerType());
        boolean unactivatedBus = !visibleType && !fake.isActive();
        if (unactivatedBus) {
            return mapType == MapSettings.MapProvider.GOOGLE ? 0.5f : 0.65f;
        }
        return 1.0f;
    }

    @Override
    public void onResume() {
        resetIdleTimer();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Pulse circles are removed first, and then every marker, route and track animation. After
        // that `clearMap()` drops the map reference, so no callback can draw onto a paused map.
        onCameraIdle();
        clearMap(true);
        clearTrackPolylines();
        cancelTrackTask();
        cancelOrderTrackTask();
        clearRoutePolylines();
        removeSourceTrack();
        removeStopsRoute();
        removeReleaseRoute();
        removeSourceRoute();
        removeAnimTrack();

        clearMap();

        super.onPause();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The event is stored for `getClickPoint`, which reads its coordinates later.
        lastTouchEvent = event;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                scheduleGestureReset();
                touchCount = 1;
                gesturesAllowed = true;
                break;
            }
            // `disableMapGestures` sets `gesturesAllowed` to false just before the check, so each
            // extra pointer raises `touchCount`. For example, down then second finger gives 2,
            // which switches routing to the pinch detector.
            case MotionEvent.ACTION_POINTER_DOWN: {
                disableMapGestures();
                if (!gesturesAllowed) {
                    ++touchCount;
                }
                break;
            }
            // Lifting one of several fingers resets the pinch span, so the next pinch step does
            // not jump, and re-enables scrolling after 100 ms.
            case MotionEvent.ACTION_POINTER_UP: {
                lastPinchZoom = -1;
                scheduleGestureReset();
                break;
            }
            // Ending or cancelling the gesture resets the pointer count and span and finishes the
            // gesture, so the next touch starts from a clean state.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                touchCount = 0;

                onGestureFinished();
                gesturesAllowed = true;
                gesturesBlocked = true;
                lastPinchZoom = -1;
                break;
            }
            default:
                break;
        }

        // The tap detector sees events only outside a zoom interaction, so taps are not recognised
        // during a zoom.
        if (gesturesAllowed && !userInteracting) {
            if (gestureDetector != null) gestureDetector.onTouchEvent(event);
        }
        // With two or more pointers the single-pointer handler is cancelled and the pinch
        // detector's result is returned without calling super. The map fragment therefore never
        // receives multi-touch events, and only single-touch events also reach the map.
        if (touchCount > 1 && pinchDetector != null) {
            if (touchHandler != null) touchHandler.cancel();
            return pinchDetector.onTouchEvent(event);
        } else if (touchCount < 2 && touchHandler != null) {
            touchHandler.onTouchEvent(event);
        }

        return super.dispatchTouchEvent(event);
    }
}
