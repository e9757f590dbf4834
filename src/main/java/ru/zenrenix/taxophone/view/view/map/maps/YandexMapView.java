/*
 * Renders the app's map on Yandex MapKit: it owns the MapView, creates named map object layers for
 * markers, circles, routes and a dimming overlay, and turns touch gestures and camera moves into
 * the state it shares with MapViewBase. Marker lists reach drawMarkers, which first prunes stale
 * placemarks in refreshMarkers and stale route layers in updateRouteLayers, then adds or updates
 * placemarks and moves each one along its queued key points with ValueAnimators. Route markers are
 * dispatched by type either to static polyline drawing or to RxJava interval loops that add one
 * polyline segment per tick. Camera helpers convert between the pin position and the camera target
 * through adjustForPin, and fit routes by stepping the zoom until computeBoundsZoom reports a fit.
 * initMapState must run before anything is drawn, and onPause clears every layer and sets mapView
 * to null, after which the methods that check mapView return early.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.BoundingBoxHelper;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.LinearRing;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polygon;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.geometry.PolylineBuilder;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.GestureFocusPointMode;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapLoadedListener;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolygonMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.map.SublayerFeatureType;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import app.crews.CrewsManager;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.logging.Logger2;
import app.map.model.MapLayer;
import app.map.model.MapMarkerDescriptor;
import app.map.model.RouteMarker;
import app.format.BearingCalculator;
import app.format.CollectionUtils;
import app.format.NumberUtils;
import app.format.ScreenUtils;
import app.map.marker.CrewMarkerFactory;
import app.order.OrderProvider;
import app.crew.RoadEventsManager;
import routes.RouteManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.MarkerWithCustomView;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import app.location.MapSettings;
import app.tracking.CrewTypesCache;
import app.geo.distance.GeoUtils;

/**
 * The fields this class uses but does not declare (orderRoute, departureRoute,
 * markersDisplayingType, pinOffset, zoomLevel, animatingCamera and others) are inherited from
 * MapViewBase, so the base class and this class share them and read each other's changes.
 */
public class YandexMapView extends MapViewBase {

    /**
     * Three smooth camera animations with fixed durations, built once in the static block;
     * getCurrentAnimation picks between the fine and medium ones for route fitting, and the coarse
     * one is not chosen by any method in this class.
     */
    private static final Animation mediumAnimation;
    private static final Animation fineAnimation;
    private static final Animation coarseAnimation;

    /**
     * Circles whose colour animation is still running. It is a copy-on-write list, so
     * clearDepartureCircle can remove entries while it iterates over the same list without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<CircleMapObject> circleObjects = new CopyOnWriteArrayList<>();
    private final LinearInterpolator radiusInterpolator = new LinearInterpolator();
    /**
     * Two-second linear animation used by moveCameraTo, so each stepped zoom move that
     * onZoomMoveFinished chains takes the same time.
     */
    private final Animation linearAnimation = new Animation(Animation.Type.LINEAR, 2f);

    private MapView mapView;
    private CameraListener cameraListener;
    private MapLoadedListener mapLoadedListener;
    /**
     * Last target given to moveCameraTo or moveToRoutePosition; finishZoomAnimation jumps back to
     * it when an animated zoom is cut short.
     */
    private Point cameraTarget;
    /**
     * Cached by addDepartureCircle on first use and reset to null by clearDepartureCircle, so a
     * changed departure address only moves the circle after a clear.
     */
    private Point departureCenter;
    private Circle departureCircle;

    /**
     * Maps each tap listener to the descriptor it was created for. Entries are added in
     * addMarkerForItem and removed in refreshMarkers through createTapListenerFor, which searches
     * this map by marker type.
     */
    private HashMap markerListeners;
    /**
     * Maps each placemark on markersLayer to the descriptor it shows; refreshMarkers,
     * findMarkerForItem, updateMarkerItem and the marker animation steps all read it. The initial
     * capacity taken from getRefreshInterval() only sizes the hash table and does not limit the
     * entries.
     */
    private HashMap markerItems = new HashMap<>(CrewsManager.getInstance().getRefreshInterval());
    /**
     * Highlight value each placemark's icon was last built with; isHighlightChanged compares it
     * with the current isMarkerHighlighted result to decide whether a placemark must be rebuilt.
     */
    private final HashMap<PlacemarkMapObject, Boolean> markerHighlightFlags = new HashMap<>();

    /**
     * Layers created once in createMapLayers. Each kind of route draws into and clears only its
     * own layer, so one kind can be dropped without redrawing the others.
     */
    private MapObjectCollection circleLayer;
    private MapObjectCollection glassLayer;
    private MapObjectCollection markersLayer;
    private MapObjectCollection animatedRouteLayer;
    private MapObjectCollection departureRouteLayer;
    private MapObjectCollection departureRouteBackLayer;
    private MapObjectCollection orderRouteLayer;
    private MapObjectCollection sourceRouteLayer;
    private MapObjectCollection releaseRouteLayer;
    private MapObjectCollection transportRouteLayer;

    /**
     * Semi-transparent polygon that covers nearly the whole globe, shown by setOverlayVisible; it
     * is non-null only while it is on glassLayer.
     */
    private PolygonMapObject backgroundPolygon;

    /**
     * Set once drawSourceTrack has drawn the background track and reset only when
     * clearDepartureBackRoute clears that layer, so the background line is drawn once per clear
     * even though the animation on top of it restarts repeatedly.
     */
    private boolean sourceTrackDrawn;

    static {
        // Durations are in seconds, as MapKit's Animation takes them: 0.0005 makes a move
        // practically instant, while 0.5 gives a visible glide.
        Animation.Type type = Animation.Type.SMOOTH;
        fineAnimation = new Animation(type, 0.0005f);
        mediumAnimation = new Animation(type, 0.0075f);
        coarseAnimation = new Animation(type, 0.5f);
    }

    public YandexMapView(Context context) {
        super(context);
    }

    /**
     * Update callback of the colour animator. It does nothing once the circle has left its layer,
     * which matters because startCircleAnimation removes the circle after 5500 ms while the 7000
     * ms radius animator may still be sending values.
     */
    private static void updateCircleFillColor(CircleMapObject circleMapObject, ValueAnimator animation) {
        if (circleMapObject == null || !circleMapObject.isValid())
            return;

        circleMapObject.setFillColor((Integer) animation.getAnimatedValue());
    }

    /**
     * Replaces the circle geometry with one of the animated radius in meters around the fixed
     * center. The value is read before the validity check but is applied only to a circle still on
     * the map, so updates arriving after removal are dropped.
     */
    private static void updateCircleRadius(CircleMapObject circleMapObject, Point position, ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        if (circleMapObject == null || !circleMapObject.isValid())
            return;

        circleMapObject.setGeometry(new Circle(position, value));
    }

    /**
     * True only for the final tick. Ticks run 1..size after nextTrackTick, so for a track of 50
     * points only tick 50 passes the filter that leads to restartDepartureAnimation.
     */
    private static boolean isTrackAnimationDone(int size, Long tick) {
        return tick >= size;
    }

    /**
     * Shifts the zero-based interval counter to 1..size, so that size - tick in drawOrderSegment
     * indexes the polylines from size-1 down to 0 and never past the array end.
     */
    private static Long nextOrderTick(Long tick) {
        return tick + 1;
    }

    private static Long nextTrackTick(Long tick) {
        return tick + 1;
    }

    /**
     * Subscriber of the departure loop. All work happens in the doOnNext stages, so the value that
     * reaches the subscriber needs no handling.
     */
    private static void ignoreTrackTick(Long tick) {
    }

    /**
     * Same check as isTrackAnimationDone for the order route: only the tick equal to size passes,
     * so the post-animation steps run once per animation.
     */
    private static boolean isOrderAnimationDone(int size, Long tick) {
        return tick >= size;
    }

    /**
     * MapKit is started before the view so the MapView starts against a running MapKit; the base
     * class's onStart runs last.
     */
    @Override
    public void onStart() {
        MapKitFactory.getInstance().onStart();

        if (mapView != null)
            mapView.onStart();

        super.onStart();
    }

    /**
     * Completion callback of moveCameraTo. Unfinished moves are ignored. While the finished target
     * stays above 13 and the ripple view shows a single address, each move queues another 0.04
     * lower, so zoom 14 drifts down in small two-second steps; otherwise animatingCamera is
     * cleared.
     */
    private void onZoomMoveFinished(float targetZoom, MapGeoPosition finalPosition, boolean finished) {
        if (!finished)
            return;

        if (targetZoom > 13f && isRippleWithSingleAddress())
            moveCameraTo(finalPosition, targetZoom - 0.04f);
        else
            animatingCamera = false;
    }

    /**
     * Stops a running order-route interval and sets orderTrackEnabled to true again, so the next
     * drawOrderRoute call may start a fresh animation.
     */
    private void cancelOrderAnimation() {
        if (orderRouteDisposable != null) {
            orderRouteDisposable.dispose();
            orderRouteDisposable = null;
        }

        orderTrackEnabled = true;
    }

    /**
     * Draws a type -104 route as a growing line: the path is cut into short polylines and one is
     * added to animatedRouteLayer per interval tick. Once all ticks are drawn and a second has
     * passed, onOrderRouteAnimated replaces the pieces with a single static line in
     * orderRouteLayer.
     */
    private void drawOrderRoute(RouteMarker newRoute) {
        // An empty or missing path, or a selected bus, delivery or partner crew type, tears down
        // every trace of the order route, including a running animation, so nothing stale stays on
        // screen.
        if (
                newRoute == null ||
                        newRoute.getPath() == null ||
                        newRoute.getPath() != null && newRoute.getPath().length == 0 ||
                        CrewTypesCache.getInstance().isBusesSelected() ||
                        CrewTypesCache.getInstance().isDeliverySelected() ||
                        CrewTypesCache.getInstance().isPartnerSelected()
        ) {
            cancelOrderAnimation();
            clearRouteAndFlag();
            clearOrderRouteLayer();
            orderRoute = null;
            departureRoute = null;
            return;
        }

        // departureRoute also acts as a busy flag here: once it is set, later calls do nothing
        // until clearRouteAndFlag or updateRouteLayers resets it, so only one animation per route
        // runs at a time.
        if (orderTrackEnabled && mapView != null && departureRoute == null) {
            departureRoute = newRoute;
            orderRoute = newRoute;

            // A route without segments gets a balanced track built first; getRoutePositionsOrNull
            // then reads the positions that are animated.
            if (newRoute.getSegments() == null)
                setBalancedOrderTrack(newRoute);

            MapGeoPosition[] path = getRoutePositionsOrNull(newRoute);

            // When isRouteVisibleInBounds reports true for the path, the path is reversed; because
            // segments are drawn from the array's end back to its start, this changes the end from
            // which the line grows.
            if (isRouteVisibleInBounds(path))
                CollectionUtils.reverse(path);

            // A single point cannot form a segment, so there is nothing to animate. departureRoute
            // and orderRoute stay set in this case.
            if (path == null || path.length <= 1)
                return;

            // Long paths are grouped so the animation runs in about 100 steps. Example: 250 points
            // gives 250 / 100 = 2 points per step; 80 points keeps 1.
            int skipPoints = 1;
            int size = path.length;
            if (path.length > 100)
                skipPoints = Math.max(1, path.length / 100);

            // The array has skipPoints * path.length slots, but only indices that are multiples of
            // skipPoints below path.length are filled. With 250 points that is 500 slots, of which
            // 125 (0, 2, …, 248) hold polylines; addAnimatedSegment ignores the null slots.
            Polyline[] sourcePolylines = new Polyline[skipPoints * path.length];
            for (int j = 0; j < path.length; j += skipPoints) {
                // Each piece takes skipPoints + 1 points, so neighbouring pieces share an end
                // point and the line has no gaps. copyOfRange pads past the array end with nulls:
                // for j = 248 of 250 it returns path[248], path[249] and a null, and the loop
                // below drops the null.
                MapGeoPosition[] segmentPositions = Arrays.copyOfRange(path, j, j + skipPoints + 1);
                if (segmentPositions.length > 0) {
                    List<Point> points = new ArrayList<>(segmentPositions.length);
                    for (MapGeoPosition segmentPosition : segmentPositions)
                        if (segmentPosition != null)
                            points.add(new Point(segmentPosition.getLatitude(), segmentPosition.getLongitude()));

                    if (!points.isEmpty())
                        sourcePolylines[j] = new Polyline(points);
                }
            }

            // The previous route pieces are cleared before the new animation starts, and
            // trackRedrawNeeded is cleared so drawRouteTrack does not start its own animation at
            // the same time.
            if (sourcePolylines.length > 0) {
                clearOrderRouteLayer();
                trackRedrawNeeded = false;

                long speedDelay = computeAnimationSpeedDelay(path.length, true);
                // Ticks come from RxJava's computation thread; onBackpressureDrop discards ticks
                // instead of queueing them if the main thread falls behind. The first observeOn
                // draws each segment on the main thread. The filter then lets only the last tick
                // through, delay holds it for a second on the computation scheduler, and the
                // second observeOn returns to the main thread before ensureOrderTrack touches the
                // route.
                Flowable<Long> flowable = Flowable.interval(speedDelay, TimeUnit.MILLISECONDS)
                        .take(size)
                        .map(rx -> nextOrderTick((Long) rx))
                        .onBackpressureDrop()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(rx -> drawOrderSegment(size, sourcePolylines, newRoute, (Long) rx))
                        .filter(rx -> isOrderAnimationDone(size, (Long) rx))
                        .delay(1000L, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(rx -> ensureOrderTrack(newRoute, (Long) rx));
                // The subscriber runs after ensureOrderTrack, on the main thread, once per
                // animation.
                Consumer<Long> onAnimated = rx -> onOrderRouteAnimated(newRoute, (Long) rx);
                Logger2 logger = Logger2.getInstance();
                // Any earlier order animation is disposed before the new subscription replaces it,
                // so two intervals never draw into animatedRouteLayer at once.
                if (orderRouteDisposable != null)
                    orderRouteDisposable.dispose();
                orderRouteDisposable = flowable.subscribe(onAnimated, throwable -> logger.logException((Throwable) throwable));
            } else {
                departureRoute = null;
                orderRoute = null;
            }
        }
    }

    /**
     * tick runs from 1 to size, so the index runs from size-1 down to 0. Example with size 4:
     * ticks 1, 2, 3, 4 draw polylines 3, 2, 1, 0.
     */
    private void drawOrderSegment(int size, Polyline[] polylines, RouteMarker route, Long tick) {
        addAnimatedSegment(polylines[size - tick.intValue()], route.getYandexWidth(), route.getColor());
    }

    /**
     * Runs a second after the last segment; it builds a balanced track only when the route still
     * has no track positions.
     */
    private void ensureOrderTrack(RouteMarker route, Long tick) {
        MapGeoPosition[] track = getTrackPositions(route);
        if (track == null || track.length == 0)
            setBalancedTrack(route);
    }

    /**
     * orderRoute is cleared first because drawOrderRouteTrack returns early while it is set. That
     * call draws the whole route as one line in orderRouteLayer, the animated pieces are cleared
     * 250 ms later, and orderRoute is set again to mark the route as drawn.
     */
    private void onOrderRouteAnimated(RouteMarker route, Long tick) {
        orderTrackEnabled = true;
        orderRoute = null;
        drawOrderRouteTrack(route);
        scheduleAnimatedRouteClear();
        orderRoute = route;
    }

    /**
     * Same indexing as drawOrderSegment, but the pieces go to departureRouteLayer: tick 1 draws
     * the last polyline and tick size draws the first.
     */
    private void drawDepartureSegment(int size, Polyline[] polylines, RouteMarker route, Long tick) {
        addDepartureSegment(polylines[size - tick.intValue()], route.getYandexWidth(), route.getColor());
    }

    /**
     * End of one departure cycle: the animated layer is cleared, a track is built if the route
     * still has none, and animateDepartureRoute starts the next cycle. The line therefore keeps
     * replaying until cancelAnimatedRouteTask disposes it.
     */
    private void restartDepartureAnimation(RouteMarker route, Long tick) {
        departureRoute = route;
        clearDepartureRoute();
        MapGeoPosition[] track = getTrackPositions(route);
        if (track == null || track.length == 0)
            setBalancedTrack(route);

        animateDepartureRoute(route);
    }

    /**
     * Adds a circle at the active order's departure address that grows from 0 to the width of the
     * screen sample in meters over 7 seconds while its colour fades; startCircleAnimation removes
     * it after 5.5 seconds. Nothing is drawn without a map, an active order or coordinates.
     */
    @Override
    public void addDepartureCircle() {
        if (mapView == null)
            return;

        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order == null)
            return;

        AddressAfterCreating departureAddress = order.getDepartureAddress();
        // An address without coordinates is copied before setCityCenterAddress fills it, so the
        // order's own address object is not changed.
        if (departureAddress != null && !departureAddress.withCoordinates()) {
            departureAddress = new AddressAfterCreating(departureAddress);
            setCityCenterAddress(departureAddress);
        }
        if (departureAddress == null || !departureAddress.withCoordinates())
            return;

        // The pin position is remembered even when the circle center is already cached.
        lastPinPosition = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());

        // The target radius is the real distance covered by a fixed 380-pixel span at the current
        // zoom, so the circle's final size follows the zoom level.
        double edgePoint = getScreenWidthInMeters();
        // The center is reused while cached, so repeated calls add new circles at the first
        // address until clearDepartureCircle resets it.
        if (departureCenter == null)
            departureCenter = new Point(departureAddress.getLatitude(), departureAddress.getLongitude());

        CircleMapObject circleMapObject;
        double radius = 0.0;

        if (departureCircle == null)
            departureCircle = new Circle(departureCenter, 0);

        // A fresh map object is added on each call, starting with zero stroke width and the start
        // fill colour; the radius and colour animators then change it.
        circleMapObject = circleLayer.addCircle(departureCircle, 0, 0, startCircleColor);

        if (circleMapObject.isValid())
            circleObjects.add(circleMapObject);

        // Both animators run at the same time on the same circle: radius over 7000 ms, colour over
        // 5500 ms.
        startRadiusAnimation(departureCenter, circleMapObject, edgePoint, radius);
        startCircleAnimation(circleMapObject);
    }

    /**
     * markerItems is created again if it has been nulled, so callers can store into it without
     * checking.
     */
    private void storeMarkerItem(PlacemarkMapObject marker, MapMarkerDescriptor item) {
        if (marker == null)
            return;

        if (markerItems == null)
            markerItems = new HashMap<>();

        markerItems.put(marker, item);
    }

    /**
     * Zooms to the configured zoom in steps paced by an interval rather than in one animated move.
     * cameraMoveAllowed stays false until stepCameraZoom reaches the target, which blocks
     * moveCamera in the meantime.
     */
    @Override
    public void onCameraMoved(MapGeoPosition position) {
        if (mapView == null)
            return;

        cameraMoveAllowed = false;

        float zoom = MapSettings.getInstance().getZoom();
        // The interval period shrinks as the zoom gap grows. Example: current 12 and target 16
        // give 100 / 4 = 25 ms; a gap of 0.5 is treated as 1 and gives 100 ms.
        long animationDuration = computeAnimationDuration(mapView.getMap().getCameraPosition().getZoom(), zoom);
        // Converts the period to seconds for each step's animation, e.g. 25 ms becomes 0.025 s.
        // With no zoom change the steps use 0.55 s instead.
        float durationPercent = (animationDuration / 1000f);
        if (zoom == mapView.getMap().getCameraPosition().getZoom())
            durationPercent = 0.55f;

        Animation animation = new Animation(Animation.Type.SMOOTH, durationPercent);
        float animationSpeed = computeAnimationSpeed(animationDuration);
        // The first tick fires at once. The speed is the zoom change per tick: a 25 ms period
        // gives 100 / 25 * 0.25 = 1 zoom level per step.
        cameraZoomDisposable = Flowable
                .interval(0L, animationDuration, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> stepCameraZoom(position, zoom, animationSpeed, animation, (Long) aLong));
    }

    /**
     * One step of onCameraMoved. Each tick moves the zoom by step toward the target and snaps to
     * it once within step. Example: 12 toward 16 with step 1 goes 13, 14, 15, then 16 because 16 -
     * 15 <= 1; the next tick finds 16, disposes the interval and releases cameraMoveAllowed.
     */
    private void stepCameraZoom(MapGeoPosition position, float targetZoom, float step, Animation animation, Long tick) {
        // The requested position is turned into a camera target for the current zoom, so the pin
        // stays over the requested point while the zoom changes.
        MapGeoPosition adjustedPosition = adjustForPin(position, mapView.getMap().getCameraPosition().getZoom(), false);
        Point point = new Point(adjustedPosition.getLatitude(), adjustedPosition.getLongitude());

        float zoom = mapView.getMap().getCameraPosition().getZoom();
        if (zoom > targetZoom) {
            zoom -= step;
        } else if (zoom < targetZoom) {
            zoom += step;
        } else {
            cameraZoomDisposable.dispose();
            cameraMoveAllowed = true;
        }

        // Within one step of the target the zoom snaps exactly to it, avoiding an overshoot such
        // as 15.5 + 1 = 16.5 when the target is 16.
        float nextZoom = !(Math.abs(targetZoom - zoom) <= step) ? zoom : targetZoom;
        CameraPosition cameraPosition = new CameraPosition(point, nextZoom, 0f, 0f);
        mapView.getMap().move(cameraPosition, animation, null);
    }

    /**
     * Updates placemarks in place. A null list or selectOption clears all markers first. Stale
     * placemarks and route layers are then removed, and the remaining items are sorted by time, so
     * new markers start their animations in key-point order and existing ones receive new key
     * points.
     */
    @Override
    protected void drawMarkers(List markers, boolean selectOption) {
        if (markers == null || selectOption)
            clearAllMarkers();

        long duration;
        Calendar lastExactRime = null;

        // The clear above also runs when the map is gone, so a null list still empties the marker
        // maps.
        if (mapView == null || markers == null)
            return;

        // Pruning runs before the loop so findMarkerForItem only matches placemarks that are kept,
        // and removed ones are re-created by addMarkerForItem.
        refreshMarkers(markers);
        updateRouteLayers();

        Collections.sort(markers, CrewMarkerFactory.getTimeComparator());
        // Clickable items become placemarks; non-clickable RouteMarker items are sent to
        // dispatchRouteUpdate; any other non-clickable item is skipped.
        for (Object object : markers) {
            MapMarkerDescriptor markerItem = (MapMarkerDescriptor) object;

            if (markerItem != null) {
                if (markerItem.isClickable()) {
                    LatLng position = markerItem.getPosition();
                    Point point = new Point(position.latitude, position.longitude);

                    // Opacity is applied to an existing placemark before its icon may be rebuilt
                    // below; marker types 0 and below keep their opacity.
                    PlacemarkMapObject markerObject = findMarkerForItem(markerItem);
                    if (markerObject != null && markerItem.getMarkerType() > 0)
                        markerObject.setOpacity(markerOpacity(markerItem));

                    // The highlight state is stored in a field so addMarkerForItem,
                    // createMarkerView and markerHighlightFlags see the same value for this item.
                    smallZoomFlag = isMarkerHighlighted(markerItem);

                    if (markerObject == null) {
                        markerObject = addMarkerForItem(markerItem, point, smallZoomFlag);
                        if (markerItem.getMarkerType() > 0)
                            markerObject.setOpacity(markerOpacity(markerItem));

                        // The first new marker starts at once, and its next key-point time becomes
                        // the reference for the following new markers.
                        if (lastExactRime == null) {
                            duration = 0L;
                            scheduleMarkerAnimation(markerObject, duration);
                            KeyPoint nextKeyPoint = (KeyPoint) markerItem.getKeyPoints().peek();
                            if (nextKeyPoint != null)
                                lastExactRime = nextKeyPoint.getTimeInCalendarFormat();
                        } else {
                            KeyPoint nextKeyPoint = (KeyPoint) markerItem.getKeyPoints().peek();
                            if (nextKeyPoint != null) {
                                Calendar nextExactRime = nextKeyPoint.getTimeInCalendarFormat();
                                // Later new markers are delayed by the gap between their next
                                // key-point time and the previous reference, clamped at zero.
                                // Example: times 10:00:00, 10:00:03 and 10:00:02 give delays 0,
                                // 3000 ms and 0 ms, each counted from now.
                                duration = Math.max(nextExactRime.getTimeInMillis() - lastExactRime.getTimeInMillis(), 0L);
                                scheduleMarkerAnimation(markerObject, duration);
                                lastExactRime = nextExactRime;
                            }
                        }
                    } else {
                        // While a crew search is running, an existing placemark's icon is rebuilt
                        // on every update and its highlight flag stored, so isHighlightChanged
                        // compares against the icon actually shown.
                        if (OrderProvider.getInstance().isCrewSearching()) {
                            MapMarkerDescriptor value = (MapMarkerDescriptor) markerItems.get(markerObject);
                            if (value != null) {
                                MarkerWithCustomView markerView = createMarkerView(markerItem, smallZoomFlag);
                                if (markerView != null) {
                                    markerObject.setIcon(createMarkerIcon(markerView));
                                    markerHighlightFlags.put(markerObject, smallZoomFlag);
                                }
                            }
                        }
                        // Markers of non-zero type receive the new key points and advance one
                        // animation step. Type 0 jumps straight to the new position without
                        // animating.
                        if (markerItem.getMarkerType() != 0) {
                            updateMarkerItem(markerObject, markerItem);
                            animateMarkerStep(markerObject);
                        } else {
                            setMarkerPosition(markerObject, point);
                        }
                    }

                    if (markerItem.getMarkerType() == 1) {
                        Logger2.getInstance().debugWithTag(YandexMapView.class, "MARKERS_ANIM", markerItem.getKeyPoints().toString());
                    }
                } else if (markerItem instanceof RouteMarker)
                    dispatchRouteUpdate((RouteMarker) markerItem);
            }
        }
    }

    /**
     * Measures the ground distance, in meters, between two points 190 pixels left and right of the
     * screen's horizontal center along the top edge. Returns 0 without a map, a window or
     * convertible points.
     */
    private float getScreenWidthInMeters() {
        float result = 0;
        if (mapView == null)
            return result;

        ScreenPoint leftScreenPoint = new ScreenPoint(ScreenUtils.getScreenWidth() / 2f - 190f, 0);
        ScreenPoint rightScreenPoint = new ScreenPoint(ScreenUtils.getScreenWidth() / 2f + 190f, 0);

        MapWindow mapWindow = mapView.getMapWindow();
        if (mapWindow == null)
            return 0;

        Point leftPoint = mapWindow.screenToWorld(leftScreenPoint);
        Point rightPoint = mapWindow.screenToWorld(rightScreenPoint);

        float[] res = new float[1];
        if (leftPoint != null && rightPoint != null) {
            Location.distanceBetween(leftPoint.getLatitude(), leftPoint.getLongitude(), rightPoint.getLatitude(), rightPoint.getLongitude(), res);
            result = res[0];
        }

        return result;
    }

    /**
     * Removing from a CopyOnWriteArrayList while iterating it is allowed because the iterator
     * works on a snapshot. Only circles still valid are removed, and the cached center and
     * geometry are reset so the next addDepartureCircle uses the current address.
     */
    @Override
    protected void clearDepartureCircle() {
        for (CircleMapObject object : circleObjects) {
            if (object != null && object.isValid())
                circleObjects.remove(object);

            if (object != null && object.isValid())
                circleLayer.remove(object);
        }

        departureCircle = null;
        departureCenter = null;
    }

    /**
     * Fades the circle's fill from startCircleColor to endCircleColor over 5500 ms. When the
     * animation ends or is cancelled, the circle leaves both circleObjects and circleLayer, so
     * each call cleans up its own circle.
     */
    public void startCircleAnimation(CircleMapObject circleMapObject) {
        ValueAnimator animator = new ValueAnimator();
        animator.setIntValues(startCircleColor, endCircleColor);
        animator.setEvaluator(argbEvaluator);
        animator.addUpdateListener(animation -> updateCircleFillColor(circleMapObject, animation));

        // On the normal end each removal has its own try/catch, so a failure in the list removal
        // still lets the layer removal run, and the failure is logged.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (circleMapObject != null && circleMapObject.isValid())
                        circleObjects.remove(circleMapObject);
                } catch (Throwable throwable) {
                    Logger2.getInstance().logException(throwable);
                }

                try {
                    if (circleMapObject != null && circleMapObject.isValid())
                        circleLayer.remove(circleMapObject);
                } catch (Throwable throwable) {
                    Logger2.getInstance().logException(throwable);
                }

                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (circleMapObject != null && circleMapObject.isValid())
                    circleObjects.remove(circleMapObject);

                if (circleMapObject != null && circleMapObject.isValid())
                    circleLayer.remove(circleMapObject);

                super.onAnimationCancel(animation);
            }
        });

        // 5500 ms is shorter than the 7000 ms radius animation, so the circle disappears before it
        // reaches its full radius.
        animator.setDuration(5500L);
        animator.start();
    }

    /**
     * Draws a type -106 route once as a static line. While releaseRoute is set, further routes are
     * ignored; updateRouteLayers clears the layer and the field when the release path changes.
     */
    private void drawReleaseRoute(RouteMarker newRoute) {
        if (mapView == null)
            return;

        // The field, not the layer contents, marks the route as drawn, and it is set even when
        // every path point was null.
        if (releaseRoute != null)
            return;

        MapGeoPosition[] path = newRoute.getPath();
        if (path == null || path.length <= 0)
            return;

        if (mapView != null) {
            List<Point> points = new ArrayList<>(path.length);
            for (MapGeoPosition position : path)
                if (position != null)
                    points.add(new Point(position.getLatitude(), position.getLongitude()));

            if (!points.isEmpty()) {
                Polyline polyline = new Polyline(points);

                PolylineMapObject polylineMapObject = releaseRouteLayer.addPolyline(polyline);
                polylineMapObject.setStrokeColor(newRoute.getColor());
                polylineMapObject.setStrokeWidth(newRoute.getYandexWidth());
            }

            releaseRoute = newRoute;
        }
    }

    /**
     * Draws a type -109 route once and remembers its id; updateRouteLayers compares that id with
     * the selected route to decide whether to clear it.
     */
    private void drawTransportRoute(RouteMarker newRoute) {
        if (mapView == null)
            return;

        if (transportRoute != null)
            return;

        MapGeoPosition[] path = newRoute.getPath();
        if (path == null || path.length <= 0)
            return;

        if (mapView != null) {
            List<Point> points = new ArrayList<>(path.length);
            for (MapGeoPosition position : path)
                if (position != null)
                    points.add(new Point(position.getLatitude(), position.getLongitude()));

            if (!points.isEmpty()) {
                Polyline polyline = new Polyline(points);

                PolylineMapObject polylineMapObject = transportRouteLayer.addPolyline(polyline);
                polylineMapObject.setStrokeColor(newRoute.getRouteColor());
                // On screens narrower than 320 relative units the stroke is twice the standard
                // width instead of the MapKit width; the choice is made when the line is drawn.
                polylineMapObject.setStrokeWidth(ScreenUtils.getScreenRelWidth() >= 320 ? newRoute.getYandexWidth() : (newRoute.getStandardWidth() * 2f));
            }

            transportRoute = newRoute;
            transportRouteId = newRoute.getRouteId();
        }
    }

    /**
     * Entry for type -107 routes. Animated routes are redrawn only while trackRedrawNeeded is set,
     * so repeated updates during a running loop do nothing; non-animated routes go to the static
     * source layer.
     */
    private void drawRouteTrack(RouteMarker newRoute) {
        if (newRoute.isAnimated()) {
            if (trackRedrawNeeded) {
                clearDepartureRoute();
                cancelAnimatedRouteTask();
                setBalancedTrack(newRoute);
                drawSourceTrack(newRoute);
                animateDepartureRoute(newRoute);
            }
        } else {
            drawTrackLayer(newRoute);
        }
    }

    /**
     * One cycle of the departure animation: a track of up to about 100 grouped pieces is added to
     * departureRouteLayer, one per tick, and a second after the last one restartDepartureAnimation
     * clears the layer and calls this method again.
     */
    private void animateDepartureRoute(RouteMarker newRoute) {
        if (newRoute == null)
            return;

        if (newRoute.getSegments() == null)
            setBalancedTrack(newRoute);

        MapGeoPosition[] track = getTrackPositions(newRoute);
        if (track == null || track.length <= 0 || mapView == null)
            return;

        trackRedrawNeeded = false;

        int size = track.length;
        int skipPoints = 1;
        if (size > 100)
            skipPoints = Math.max(1, size / 100);

        // Same grouping as in drawOrderRoute: size * skipPoints slots, filled only at multiples of
        // skipPoints below size, with neighbouring pieces sharing an end point.
        Polyline[] trackPolylines = new Polyline[size * skipPoints];
        for (int j = 0; j < size; j += skipPoints) {
            MapGeoPosition[] segmentPositions = Arrays.copyOfRange(track, j, j + skipPoints + 1);
            if (segmentPositions.length > 0) {
                List<Point> points = new ArrayList<>(segmentPositions.length);
                for (MapGeoPosition segmentPosition : segmentPositions)
                    if (segmentPosition != null)
                        points.add(new Point(segmentPosition.getLatitude(), segmentPosition.getLongitude()));

                if (!points.isEmpty())
                    trackPolylines[j] = new Polyline(points);
            }
        }

        if (trackPolylines.length > 0) {
            long speedDelay = computeAnimationSpeedDelay(track.length, false);
            // Ticks are drawn on the main thread; only the last one passes the filter and, after a
            // one-second pause on the computation scheduler, returns to the main thread to start
            // the next cycle.
            Flowable<Long> flowable = Flowable.interval(speedDelay, TimeUnit.MILLISECONDS)
                    .take(size)
                    .map(rx -> nextTrackTick((Long) rx))
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(rx -> drawDepartureSegment(size, trackPolylines, newRoute, (Long) rx))
                    .filter(rx -> isTrackAnimationDone(size, (Long) rx))
                    .delay(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(rx -> restartDepartureAnimation(newRoute, (Long) rx));
            Consumer<Long> onTick = rx -> ignoreTrackTick((Long) rx);
            Logger2 logger = Logger2.getInstance();
            // The reference is replaced on every cycle, so cancelAnimatedRouteTask always disposes
            // the cycle that is currently running.
            animatedRouteDisposable = flowable.subscribe(onTick, throwable -> logger.logException((Throwable) throwable));
        }
    }

    private void clearReleaseRoute() {
        if (releaseRouteLayer != null && releaseRouteLayer.isValid())
            releaseRouteLayer.clear();
    }

    private void clearSourceRoute() {
        if (sourceRouteLayer != null && sourceRouteLayer.isValid())
            sourceRouteLayer.clear();
    }

    private void clearDepartureRoute() {
        if (departureRouteLayer != null && departureRouteLayer.isValid())
            departureRouteLayer.clear();
    }

    /**
     * Resetting sourceTrackDrawn together with the clear lets drawSourceTrack draw the background
     * line again; the flag stays as it is when the layer is already invalid.
     */
    private void clearDepartureBackRoute() {
        if (departureRouteBackLayer != null && departureRouteBackLayer.isValid()) {
            departureRouteBackLayer.clear();
            sourceTrackDrawn = false;
        }
    }

    /**
     * The field is reset even when the layer is gone, so drawTransportRoute accepts the next
     * route.
     */
    private void clearTransportRoute() {
        transportRoute = null;

        if (transportRouteLayer != null && transportRouteLayer.isValid())
            transportRouteLayer.clear();
    }

    /**
     * Setting trackRedrawNeeded lets drawRouteTrack start a fresh animation after the pieces are
     * removed.
     */
    private void clearAnimatedRoute() {
        if (animatedRouteLayer != null && animatedRouteLayer.isValid())
            animatedRouteLayer.clear();

        trackRedrawNeeded = true;
    }

    private void clearOrderRouteLayer() {
        if (orderRouteLayer != null && orderRouteLayer.isValid())
            orderRouteLayer.clear();
    }

    /**
     * Like clearAnimatedRoute, but also releases the departureRoute gate that blocks
     * drawOrderRoute.
     */
    private void clearRouteAndFlag() {
        if (animatedRouteLayer != null && animatedRouteLayer.isValid())
            animatedRouteLayer.clear();

        departureRoute = null;

        trackRedrawNeeded = true;
    }

    /**
     * Forgets which routes are drawn without touching the layers; callers clear the layers
     * themselves, as clearMap does just before.
     */
    private void resetRoutes() {
        orderRoute = null;
        releaseRoute = null;
        sourceRoute = null;
        departureRoute = null;
    }

    /**
     * The 250 ms delay leaves the animated pieces on screen until the static line drawn by
     * drawOrderRouteTrack is in place.
     */
    private void scheduleAnimatedRouteClear() {
        postDelayed(() -> clearAnimatedRoute(), 250L);
    }

    /**
     * Disposing the loop is not enough on its own; trackRedrawNeeded must also be set so the next
     * type -107 update can start a new one.
     */
    private void cancelAnimatedRouteTask() {
        if (animatedRouteDisposable != null) {
            animatedRouteDisposable.dispose();
            animatedRouteDisposable = null;
        }

        trackRedrawNeeded = true;
    }

    /**
     * Null pieces, which are the empty slots of the polyline arrays, are skipped, so those ticks
     * draw nothing.
     */
    private void addAnimatedSegment(Polyline segmentPolyline, int width, int color) {
        if (mapView == null || segmentPolyline == null)
            return;

        PolylineMapObject polylineMapObject = animatedRouteLayer.addPolyline(segmentPolyline);
        polylineMapObject.setStrokeColor(color);
        polylineMapObject.setStrokeWidth(width);
    }

    private void addDepartureSegment(Polyline segmentPolyline, int width, int color) {
        if (mapView == null || segmentPolyline == null)
            return;

        PolylineMapObject polylineMapObject = departureRouteLayer.addPolyline(segmentPolyline);
        polylineMapObject.setStrokeColor(color);
        polylineMapObject.setStrokeWidth(width);
    }

    /**
     * The camera listener is removed before the view stops, so no camera callbacks arrive while it
     * is stopped.
     */
    private void stopMapView() {
        if (mapView != null) {
            mapView.getMap().removeCameraListener(cameraListener);
            mapView.onStop();
        }
    }

    /**
     * Called when a second finger touches down: the pending idle callback is cancelled,
     * touchLocked is set and the map allows pinch zoom but no scrolling during the gesture.
     */
    private void pauseAutoCamera() {
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }

        touchLocked = true;

        if (mapView != null) {
            Map map = mapView.getMap();
            map.setScrollGesturesEnabled(false);
            map.setZoomGesturesEnabled(true);
        }
    }

    /**
     * 100 ms after a single-finger press, enableGestures switches the map to scroll-only;
     * pauseAutoCamera cancels this callback if a second finger arrives first.
     */
    private void startIdleTimer() {
        handler = new Handler();
        runnable = () -> enableGestures();
        handler.postDelayed(runnable, 100L);
    }

    /**
     * Scroll is enabled and zoom disabled, so a one-finger drag pans the map without an accidental
     * zoom.
     */
    private void enableGestures() {
        if (mapView != null) {
            scrollEnabled = true;
            Map map = mapView.getMap();
            map.setScrollGesturesEnabled(true);
            map.setZoomGesturesEnabled(false);
        }
    }

    /**
     * The camera listener is kept in a field so stopMapView can remove the same instance; the
     * layers are created only after the listener is registered.
     */
    protected void setupMapView() {
        markerListeners = new HashMap<>();
        cameraListener = (map, cameraPosition, cameraUpdateReason, b) -> onCameraPositionChanged(map, cameraPosition, cameraUpdateReason, b);

        if (mapView != null) {
            Map map = mapView.getMap();
            map.addCameraListener(cameraListener);
        }

        createMapLayers();
    }

    /**
     * Runs only when a camera move has finished. The center is sent to geocodeSubject, shifted to
     * the pin in pin mode, and only when the unshifted center is within the service radius. The
     * start time goes both into the field and onto the position so the geocode result can be
     * matched to this request.
     */
    private void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason reason, boolean finished) {
        if (!finished)
            return;

        gestureFocusNeeded = false;

        if (isCanGeocode()) {
            MapGeoPosition center = new MapGeoPosition();
            center.setLatitude(cameraPosition.getTarget().getLatitude());
            center.setLongitude(cameraPosition.getTarget().getLongitude());

            if (pinModeEnabled) {
                // true means the latitude is increased by the pin offset, turning the camera
                // center into the point under the pin.
                MapGeoPosition adjustedCenter = adjustForPin(center, cameraPosition.getZoom(), true);
                LatLng latLng = new LatLng(center.getLatitude(), center.getLongitude());
                if (GeoUtils.isWithinServiceRadius(latLng.latitude, latLng.longitude)) {
                    adjustedCenter.setGeocodeStartTime(geocodeStartTime = System.currentTimeMillis());
                    geocodeSubject.onNext(adjustedCenter);
                }
            } else {
                LatLng latLng = new LatLng(center.getLatitude(), center.getLongitude());
                if (GeoUtils.isWithinServiceRadius(latLng.latitude, latLng.longitude)) {
                    center.setGeocodeStartTime(geocodeStartTime = System.currentTimeMillis());
                    geocodeSubject.onNext(center);
                }
            }
        }
    }

    /**
     * Draws the whole route as one static line in orderRouteLayer. It does nothing while
     * orderRoute is set or while isRouteDrawable is false, which lets onOrderRouteAnimated draw it
     * by clearing the field first.
     */
    private void drawOrderRouteTrack(RouteMarker newRoute) {
        if (mapView == null || orderRoute != null || !isRouteDrawable())
            return;

        MapGeoPosition[] path = newRoute.getPath();
        if (path == null || path.length <= 0)
            return;

        if (mapView != null) {
            orderRoute = newRoute;

            List<Point> points = new ArrayList<>(path.length);
            for (MapGeoPosition position : path)
                if (position != null)
                    points.add(new Point(position.getLatitude(), position.getLongitude()));

            if (!points.isEmpty()) {
                Polyline polyline = new Polyline(points);

                PolylineMapObject polylineMapObject = orderRouteLayer.addPolyline(polyline);
                polylineMapObject.setStrokeColor(newRoute.getColor());
                polylineMapObject.setStrokeWidth(newRoute.getYandexWidth());
            }
        }
    }

    /**
     * Draws the full departure track once, in the background colour with sharp corners, underneath
     * the animated line that animateDepartureRoute repeats on departureRouteLayer.
     */
    private void drawSourceTrack(RouteMarker newRoute) {
        if (newRoute == null || mapView == null || sourceTrackDrawn)
            return;

        if (newRoute.getSegments() == null)
            setBalancedTrack(newRoute);

        MapGeoPosition[] track = getTrackPositions(newRoute);
        if (track == null || track.length <= 0)
            return;

        List<Point> points = new ArrayList<>(track.length);
        for (MapGeoPosition position : track)
            if (position != null)
                points.add(new Point(position.getLatitude(), position.getLongitude()));

        if (!points.isEmpty()) {
            Polyline polyline = new Polyline(points);
            PolylineMapObject polylineMapObject = departureRouteBackLayer.addPolyline(polyline);
            polylineMapObject.setTurnRadius(0f);
            polylineMapObject.setStrokeColor(getAnimTrackBackgroundColor());
            polylineMapObject.setStrokeWidth(newRoute.getYandexWidth());
            sourceTrackDrawn = true;
        }
    }

    /**
     * Draws a non-animated type -107 route once into sourceRouteLayer; sourceRoute marks it as
     * drawn until updateRouteLayers clears it.
     */
    private void drawTrackLayer(RouteMarker newRoute) {
        if (mapView == null)
            return;

        if (sourceRoute != null)
            return;

        MapGeoPosition[] path = newRoute.getPath();
        if (path == null || path.length <= 0)
            return;

        if (mapView != null) {
            List<Point> points = new ArrayList<>(path.length);
            for (MapGeoPosition position : path) {
                if (position != null) {
                    points.add(new Point(position.getLatitude(), position.getLongitude()));
                }
            }

            if (!points.isEmpty()) {
                Polyline polyline = new Polyline(points);

                PolylineMapObject polylineMapObject = sourceRouteLayer.addPolyline(polyline);
                polylineMapObject.setStrokeColor(newRoute.getRouteColor());
                polylineMapObject.setStrokeWidth(newRoute.getYandexWidth());
            }

            sourceRoute = newRoute;
        }
    }

    /**
     * Creates a placemark for a descriptor, records it in markerItems and markerHighlightFlags
     * and, for most types, registers a tap listener that forwards the descriptor to
     * markerTapSubject.
     */
    private PlacemarkMapObject addMarkerForItem(MapMarkerDescriptor markerItem, Point point, boolean smallZoomFlag) {
        // A marker that is partway along its key points starts at its current animated position
        // rather than at the descriptor's position, so it does not jump back when re-created.
        if (markerItem.getCurrentKeyPoint() != null &&
                markerItem.getCurrentKeyPoint().getLatLng() != null)
            point = new Point(markerItem.getCurrentKeyPoint().getLatLng().latitude, markerItem.getCurrentKeyPoint().getLatLng().longitude);

        MarkerWithCustomView markerView = createMarkerView(markerItem, smallZoomFlag);
        PlacemarkMapObject markerObject = markersLayer.addPlacemark(point, createMarkerIcon(markerView));

        // Ordinary icons are centered on the point; special markers are anchored three quarters of
        // the way down the icon, so a point lower on the icon sits on the coordinate.
        if (!isSpecialMarker(markerItem))
            markerObject.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.5f)));
        else
            markerObject.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.75f)));

        // Type -102 gets no tap listener; every other non-null type is tappable.
        if (markerItem.getMarkerType() != null &&
                markerItem.getMarkerType() != -102) {
            MapObjectTapListener listener = createMarkerTapListener(markerItem);
            markerListeners.put(listener, markerItem);
            markerObject.addTapListener(listener);
        }

        storeMarkerItem(markerObject, markerItem);
        markerHighlightFlags.put(markerObject, smallZoomFlag);
        return markerObject;
    }

    private MapObjectTapListener createMarkerTapListener(MapMarkerDescriptor item) {
        return (mapObject, point) -> onMarkerTapped(item, mapObject, point);
    }

    /**
     * Ignores placemarks already removed from the map, which animators may still be updating.
     */
    private void setMarkerPosition(PlacemarkMapObject marker, Point point) {
        if (marker != null && marker.isValid() && point != null)
            marker.setGeometry(point);
    }

    /**
     * Stores the target so finishZoomAnimation can jump there, then moves with the two-second
     * linear animation; the completion callback may queue the next zoom step.
     */
    private void moveCameraTo(MapGeoPosition finalPosition, float targetZoom) {
        cameraTarget = new Point(finalPosition.getLatitude(), finalPosition.getLongitude());
        CameraPosition position = new CameraPosition(cameraTarget, targetZoom, 0, 0);
        if (mapView != null)
            mapView.getMap().move(position, linearAnimation, finished -> onZoomMoveFinished(targetZoom, finalPosition, finished));
    }

    /**
     * The delay runs on the io scheduler and the animation starts on the main thread. The
     * disposable joins compositeDisposable, so disposing that container cancels starts still
     * waiting.
     */
    private void scheduleMarkerAnimation(PlacemarkMapObject markerObject, long delay) {
        Completable timer = Completable.timer(delay, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Action action = () -> animateMarker(markerObject);
        Logger2 logger = Logger2.getInstance();
        Disposable disposable = timer.subscribe(action, throwable -> logger.logException((Throwable) throwable));
        compositeDisposable.add(disposable);
    }

    // Drops the route layers that no longer match the active order state
    private void updateRouteLayers() {
        if (mapView == null)
            return;

        OrderProvider orderProvider = OrderProvider.getInstance();

        // The current track comes from the active order or, without one, from the preliminary
        // order, so route changes before an order is placed are detected as well.
        CreatedOrder activeOrder = orderProvider.getActiveOrder();
        MapGeoPosition[] newTrack;
        if (activeOrder != null)
            newTrack = activeOrder.getTrack();
        else
            newTrack = orderProvider.getTrackFromPreliminary();

        boolean addressesChanged = false;
        if (activeOrder != null && activeOrder.isAddressesChanged())
            addressesChanged = true;

        // The order route is dropped when the track is gone or different, the addresses changed,
        // or markers should be shown. The block also runs, with or without a drawn route, when a
        // bus, delivery or partner type is selected, when the order has a route to the source
        // address, or in the pre-screen or edit layers.
        if (orderRoute != null && (newTrack == null ||
                newTrack != null && newTrack.length == 0 ||
                !orderProvider.isSameTrack(orderRoute.getPath(), newTrack) ||
                addressesChanged || shouldShowMarkers()) ||
                CrewTypesCache.getInstance().isBusesSelected() || CrewTypesCache.getInstance().isDeliverySelected() || CrewTypesCache.getInstance().isPartnerSelected() ||
                activeOrder != null && activeOrder.getRouteToSourceAddress() != null && activeOrder.getRouteToSourceAddress().length > 0 ||
                markersDisplayingType == MapLayer.PRE_SCREEN_CREWS || markersDisplayingType == MapLayer.ORDER_EDIT) {
            cancelOrderAnimation();
            clearAnimatedRoute();
            clearOrderRouteLayer();
            orderRoute = null;
        }

        MapGeoPosition[] newReleasePath = null;
        if (activeOrder != null)
            newReleasePath = activeOrder.getRouteToReleasePoint(false);

        boolean releaseChanged = false;
        if (activeOrder != null && activeOrder.isReleasePointChanged())
            releaseChanged = true;

        // The release route is cleared when its path disappears, differs from the order's, or the
        // order flags the release point as changed.
        if (releaseRoute != null &&
                (newReleasePath == null ||
                        newReleasePath != null && newReleasePath.length == 0 ||
                        releaseChanged ||
                        !orderProvider.isSameTrack(releaseRoute.getPath(), newReleasePath))) {
            clearReleaseRoute();
            releaseRoute = null;
        }

        MapGeoPosition[] routeToSource = null;
        if (activeOrder != null)
            routeToSource = activeOrder.getRouteToSourceAddress();

        // The source route is cleared when the order no longer has a matching route to the source
        // address, and also, even if it still matches, in the edit and chat layers.
        if (sourceRoute != null) {
            if (routeToSource == null ||
                    routeToSource != null && routeToSource.length == 0 ||
                    !orderProvider.isSameTrack(sourceRoute.getPath(), routeToSource)) {
                clearSourceRoute();
                sourceRoute = null;
            } else if (markersDisplayingType == MapLayer.ORDER_EDIT || markersDisplayingType == MapLayer.CHAT) {
                clearSourceRoute();
                sourceRoute = null;
            }
        }

        // The departure animation and its background line stop when tracking is off, the source
        // route is empty, or the drawn route no longer matches it. This runs only while an order
        // is active.
        if (activeOrder != null &&
                (!orderProvider.isOrderTrackingEnabled() || activeOrder.getRouteToSourceAddress() == null || activeOrder.getRouteToSourceAddress().length == 0 ||
                        departureRoute != null && !orderProvider.isSameTrack(departureRoute.getPath(), activeOrder.getRouteToSourceAddress()))) {
            clearDepartureRoute();
            cancelAnimatedRouteTask();
            clearDepartureBackRoute();
            departureRoute = null;
        }

        // A missing selected route counts as id 0, so a drawn transport route is cleared when
        // routes are hidden, the layer is not the bus stops layer, or the selected id differs.
        if (transportRoute != null) {
            Route newRoute = RouteManager.getInstance().getSelectedRoute();

            long newRouteId = (newRoute != null) ? newRoute.getId() : 0;
            if (transportRoute != null && (!RouteManager.getInstance().isRouteShown() ||
                    markersDisplayingType != MapLayer.STOPS_BUSES_ADDRESSES ||
                    newRouteId != transportRouteId))
                clearTransportRoute();
        }
    }

    /**
     * The stored descriptor's position and key-point queue are replaced by the new item's only
     * when the queue instance differs, so animateMarkerStep continues on the newest queue.
     */
    private void updateMarkerItem(PlacemarkMapObject matchingMarker, MapMarkerDescriptor markerItem) {
        MapMarkerDescriptor displaymarkerItem = (MapMarkerDescriptor) markerItems.get(matchingMarker);
        if (displaymarkerItem != null && displaymarkerItem.getKeyPoints() != markerItem.getKeyPoints()) {
            displaymarkerItem.setPosition(markerItem.getPosition());
            displaymarkerItem.setKeyPoints(markerItem.getKeyPoints());
        }
    }

    /**
     * After the first fit move, computeBoundsZoom decides whether the route needs more zoom; 0
     * means it fits and ends the fit. Otherwise the current zoom is saved in lastZoom and the
     * stepped zoom starts at zoomLevel.
     */
    private void onRouteFitFinished(LatLng north, LatLng south, LatLng east, LatLng west, MapGeoPosition finalPosition, boolean finished) {
        zoomPaddingState = computeBoundsZoom(north, south, east, west);
        lastZoomPadding = zoomPaddingState;
        if (zoomPaddingState == 0 || mapView == null) {
            routeFitReady = true;
            return;
        }

        animatingCamera = true;
        lastZoom = mapView.getMap().getCameraPosition().getZoom();
        moveToRoutePosition(finalPosition, north, south, east, west, zoomLevel);
    }

    private ImageProvider createMarkerIcon(MarkerWithCustomView markerItem) {
        return ImageProvider.fromBitmap(BitmapUtils.createBitmap(markerItem));
    }

    /**
     * Decides whether a kept placemark still shows the new item. A change in visibility fails.
     * Items on a key point must match the placemark's position to 5 decimals, about a meter. Items
     * not on a key point always count as the same position.
     */
    private boolean isSameMarkerPosition(PlacemarkMapObject matchingMarker, MapMarkerDescriptor newMarker, MapMarkerDescriptor listedMarker) {
        if (matchingMarker == null || !matchingMarker.isValid() || newMarker == null || listedMarker == null)
            return false;

        if (newMarker.isVisible() && !listedMarker.isVisible() ||
                !newMarker.isVisible() && listedMarker.isVisible())
            return false;

        if (newMarker.isOnKeyPoint()) {
            LatLng markerPosition = new LatLng(NumberUtils.round(matchingMarker.getGeometry().getLatitude(), 5), NumberUtils.round(matchingMarker.getGeometry().getLongitude(), 5));
            // A position with a latitude or longitude of zero or below never matches, so such
            // markers are always treated as moved.
            if (newMarker.getPosition() != null &&
                    newMarker.getPosition().latitude > 0.0 &&
                    newMarker.getPosition().longitude > 0.0)
                return new LatLng(NumberUtils.round(newMarker.getPosition().latitude, 5), NumberUtils.round(newMarker.getPosition().longitude, 5)).equals(markerPosition);
            else
                return false;
        } else return true;
    }

    /**
     * Called whether or not the move finished, so an interrupted animation still releases the
     * camera.
     */
    private void onCameraMoveDone(boolean finished) {
        cameraMoveAllowed = true;
    }

    /**
     * Tests every position with coordinates against the visible area, which is the full screen
     * width and the height above pinOffset. It returns false until routeFitReady is set, so a fit
     * in progress is never treated as already fitting.
     */
    private boolean isRouteInsideScreen(MapGeoPosition[] routePositions) {
        if (!routeFitReady)
            return false;

        if (mapView == null || routePositions == null || routePositions != null && routePositions.length <= 0)
            return false;

        MapWindow mapWindow = mapView.getMapWindow();
        if (mapWindow == null)
            return false;

        // The four corners are converted separately and wrapped in LatLngBounds, so the area stays
        // correct when the map is not aligned to north.
        ScreenPoint topLeftPoint = new ScreenPoint(0, 0);
        ScreenPoint topRightPoint = new ScreenPoint(ScreenUtils.getScreenWidth(), 0);
        ScreenPoint bottomLeftPoint = new ScreenPoint(0, ScreenUtils.getScreenHeight() - pinOffset);
        ScreenPoint bottomRightPoint = new ScreenPoint(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight() - pinOffset);

        Point topLeft = mapWindow.screenToWorld(topLeftPoint);
        Point topRight = mapWindow.screenToWorld(topRightPoint);
        Point bottomLeftLeft = mapWindow.screenToWorld(bottomLeftPoint);
        Point bottomRight = mapWindow.screenToWorld(bottomRightPoint);
        if (topLeft != null && topRight != null && bottomLeftLeft != null && bottomRight != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(topLeft.getLatitude(), topLeft.getLongitude()));
            builder.include(new LatLng(topRight.getLatitude(), topRight.getLongitude()));
            builder.include(new LatLng(bottomLeftLeft.getLatitude(), bottomLeftLeft.getLongitude()));
            builder.include(new LatLng(bottomRight.getLatitude(), bottomRight.getLongitude()));
            LatLngBounds bounds = builder.build();

            for (MapGeoPosition position : routePositions) {
                if (position != null && position.withCoordinates() && !bounds.contains(position.getLatLng()))
                    return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Adds every named layer once per setup. Each layer field is used by only one kind of object,
     * which is what lets the clear methods remove one kind at a time.
     */
    private void createMapLayers() {
        if (mapView == null)
            return;

        MapWindow mapWindow = mapView.getMapWindow();
        if (mapWindow == null)
            return;

        glassLayer = mapWindow.getMap().addMapObjectLayer("glassLayer");
        transportRouteLayer = mapWindow.getMap().addMapObjectLayer("routeTransportLayer");
        mapWindow.getMap().getSublayerManager().appendSublayer("circleLayer", SublayerFeatureType.GROUND);
        animatedRouteLayer = mapWindow.getMap().addMapObjectLayer("animatedDrderRouteLayer");
        orderRouteLayer = mapWindow.getMap().addMapObjectLayer("orderRouteLayer");
        sourceRouteLayer = mapWindow.getMap().addMapObjectLayer("sourceRouteLayer");
        releaseRouteLayer = mapWindow.getMap().addMapObjectLayer("releaseRouteLayer");
        departureRouteBackLayer = mapWindow.getMap().addMapObjectLayer("departureRouteBackLayer");
        departureRouteLayer = mapWindow.getMap().addMapObjectLayer("departureRouteLayer");
        markersLayer = mapWindow.getMap().addMapObjectLayer("markersLayer");
        circleLayer = mapWindow.getMap().addMapObjectLayer("circleLayer");
    }

    private void clearAllMarkers() {
        // Removing markers from the layer
        // and forgetting their tap listeners
        for (Object markerObject : markerItems.keySet()) {
            PlacemarkMapObject marker = (PlacemarkMapObject) markerObject;

            if (marker != null && marker.isValid())
                markersLayer.remove(marker);
        }

        // The layer is also cleared as a whole, so any placemark that is on markersLayer but
        // missing from markerItems goes too.
        if (markersLayer != null && markersLayer.isValid())
            markersLayer.clear();

        if (markerListeners != null)
            markerListeners.clear();

        if (markerItems != null)
            markerItems.clear();

        markerHighlightFlags.clear();
    }

    /**
     * Converts the last touch to map coordinates; double-tap uses it as the zoom focus when no
     * center point is available. Returns null without a touch, a map or a convertible point.
     */
    private LatLng getClickPoint() {
        LatLng clickPoint = null;

        MotionEvent ev = lastTouchEvent;

        if (ev != null) {
            android.graphics.Point clickPosition = new android.graphics.Point();
            clickPosition.x = (int) lastTouchEvent.getX();
            clickPosition.y = (int) lastTouchEvent.getY();

            if (mapView != null) {
                MapWindow mapWindow = mapView.getMapWindow();
                if (mapWindow == null)
                    return null;

                Point geoPoint = mapWindow.screenToWorld(new ScreenPoint(clickPosition.x, clickPosition.y));
                if (geoPoint != null)
                    clickPoint = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
            }
        }

        return clickPoint;
    }

    /**
     * The history and crew-list layers, and the case with no layer set, get the near-instant
     * animation; all other layers get the 0.0075 s one.
     */
    private Animation getCurrentAnimation() {
        if (markersDisplayingType != null) {
            switch (markersDisplayingType) {
                case MAIN_SCREEN_CREWS:
                case PRE_SCREEN_CREWS:
                case ORDERS_HISTORY:
                case ORDERS_HISTORY_DETAIL:
                case RIPPLE_ANIMATION:
                    return fineAnimation;

                default:
                    return mediumAnimation;
            }
        } else {
            return fineAnimation;
        }
    }

    /**
     * The order detail history view uses a quarter of the long padding, which enlarges the area a
     * route may fill in computeBoundsZoom.
     */
    private int getFactor() {
        if (markersDisplayingType == MapLayer.ORDERS_HISTORY_DETAIL)
            return longMapPadding / 4;
        else
            return longMapPadding;
    }

    /**
     * Compares the route's screen size at the current camera with two candidate screen areas and
     * lets compareBounds return the state onZoomStepFinished acts on: -1 steps in, 1 steps out,
     * anything else stops. Returns 0 when the map or any extreme point is missing.
     */
    private int computeBoundsZoom(LatLng north, LatLng south, LatLng east, LatLng west) {
        if (mapView == null || north == null || south == null || east == null || west == null)
            return 0;

        MapWindow mapWindow = mapView.getMapWindow();
        if (mapWindow == null)
            return 0;

        Point northPoint = new Point(north.latitude, north.longitude);
        Point southPoint = new Point(south.latitude, south.longitude);
        Point eastPoint = new Point(east.latitude, east.longitude);
        Point westPoint = new Point(west.latitude, west.longitude);

        ScreenPoint northScreenPoint = mapWindow.worldToScreen(northPoint);
        ScreenPoint southScreenPoint = mapWindow.worldToScreen(southPoint);
        ScreenPoint westScreenPoint = mapWindow.worldToScreen(westPoint);
        ScreenPoint eastScreenPoint = mapWindow.worldToScreen(eastPoint);

        if (northScreenPoint == null || southScreenPoint == null || westScreenPoint == null || eastScreenPoint == null)
            return 0;

        // The driver-location and order-detail layers set the shared pinOffset field to 0, which
        // also changes isRouteInsideScreen and onPositionDrawn afterwards.
        MapLayer mapLayer = markersDisplayingType;
        if (mapLayer == MapLayer.DRIVER_LOCATION || mapLayer == MapLayer.ORDERS_HISTORY_DETAIL)
            pinOffset = 0;

        // The tighter area removes pinOffset and the long padding at top and bottom, and the
        // standard padding on both sides. Example: 1600 px high, pinOffset 400, long padding 100
        // gives 1600 - 600 = 1000 px; results are clamped at 0.
        double screenHeight =
                Math.max(getHeight() - (pinOffset + longMapPadding * 2), 0d);

        double screenWidth =
                Math.max(getWidth() - (standardMapPadding * 2), 0d);

        double initialScreenHeight =
                Math.max(getHeight() - (pinOffset + getFactor() + standardMapPadding), 0d);

        double initialScreenWidth =
                Math.max(getWidth() - standardMapPadding, 0d);

        // Screen y grows downward, so south minus north is the route's height in pixels; a
        // negative difference is clamped to 0.
        double routeHeight =
                Math.max(southScreenPoint.getY() - northScreenPoint.getY(), 0d);

        double routeWidth =
                Math.max(eastScreenPoint.getX() - westScreenPoint.getX(), 0d);

        return compareBounds(initialScreenHeight, screenHeight, initialScreenWidth, screenWidth, routeHeight, routeWidth);
    }

    /**
     * Positive-type markers count as highlighted in the ripple layer below integer zoom 14 when
     * the active order's track has more than one point, e.g. zoom 13.9 truncates to 13 and returns
     * true. Types -100, -101 and -103 are highlighted in the order detail history view.
     */
    protected boolean isMarkerHighlighted(MapMarkerDescriptor markerItem) {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();

        if (markerItem != null) {
            if (markerItem.getMarkerType() > 0 && activeOrder != null && activeOrder.getTrack() != null && activeOrder.getTrack().length > 1) {
                MapLayer mapLayer = markersDisplayingType;
                if (mapLayer != null && mapLayer == MapLayer.RIPPLE_ANIMATION) {
                    if (mapView != null) {
                        int zoom = (int) mapView.getMap().getCameraPosition().getZoom();
                        return zoom < 14;
                    }
                }
            }
            if ((markerItem.getMarkerType() == -100 ||
                    markerItem.getMarkerType() == -103 ||
                    markerItem.getMarkerType() == -101) && markersDisplayingType == MapLayer.ORDERS_HISTORY_DETAIL)
                return true;
        }
        return false;
    }

    /**
     * With no stored flag, for example for a placemark never given one, this returns false, so the
     * icon is not rebuilt.
     */
    private boolean isHighlightChanged(PlacemarkMapObject marker, MapMarkerDescriptor item) {
        Boolean flag = markerHighlightFlags.get(marker);
        return flag != null && flag != isMarkerHighlighted(item);
    }

    /**
     * Finds a registered listener whose descriptor has the same marker type as the given one.
     * Despite the name, it creates nothing; with several matches the first in HashMap order is
     * returned, and null means none.
     */
    private MapObjectTapListener createTapListenerFor(MapMarkerDescriptor newMarker) {
        if (newMarker != null) {
            for (Object object : markerListeners.keySet()) {
                MapObjectTapListener listener = (MapObjectTapListener) object;
                if (listener != null) {
                    MapMarkerDescriptor listedMarker = (MapMarkerDescriptor) markerListeners.get(listener);
                    if (listedMarker != null &&
                            listedMarker.getMarkerType() != null && listedMarker.getMarkerType().equals(newMarker.getMarkerType()))
                        return listener;
                }
            }
        }

        return null;
    }

    /**
     * Returns the placemark in markerItems that matches the item, or null. Listed types 0 and
     * above match by equal type. For negative listed types, special items match by type and others
     * by location. The loop does not stop, so with several matches the last one in HashMap order
     * wins.
     */
    private PlacemarkMapObject findMarkerForItem(MapMarkerDescriptor item) {
        PlacemarkMapObject result = null;
        if (item != null && item.isClickable()) {
            for (Object object : markerItems.keySet()) {
                PlacemarkMapObject marker = (PlacemarkMapObject) object;
                MapMarkerDescriptor listedMarker = (MapMarkerDescriptor) markerItems.get(marker);
                if (listedMarker != null) {
                    Integer listedType = listedMarker.getMarkerType();
                    if (listedType >= 0
                            ? item.getMarkerType() != null && item.getMarkerType().equals(listedType)
                            : listedType < 0 && (isSpecialMarker(item)
                            ? item.getMarkerType() != null && item.getMarkerType().equals(listedType)
                            : listedType == -102
                            ? BearingCalculator.isSameLocation(item.getPosition(), listedMarker.getPosition())
                            : BearingCalculator.isSameLocation(item.getPosition(), listedMarker.getPosition())))
                        result = marker;
                }
            }
        }
        return result;
    }

    /**
     * -1 signals that no map is available.
     */
    @Override
    public float getCurrentZoom() {
        if (mapView != null) {
            CameraPosition p = mapView.getMap().getCameraPosition();
            return p.getZoom();
        } else
            return -1f;
    }

    /**
     * In pin mode the camera target is shifted to the point under the pin, so callers get the
     * location the user chose rather than the camera center.
     */
    @Override
    public MapGeoPosition getCurrentPosition() {
        if (mapView != null) {
            CameraPosition p = mapView.getMap().getCameraPosition();
            MapGeoPosition resultPosition = new MapGeoPosition();

            if (pinModeEnabled) {
                resultPosition.setLatitude(p.getTarget().getLatitude());
                resultPosition.setLongitude(p.getTarget().getLongitude());
                return adjustForPin(resultPosition, p.getZoom(), true);
            } else {
                resultPosition.setLatitude(p.getTarget().getLatitude());
                resultPosition.setLongitude(p.getTarget().getLongitude());
                return resultPosition;
            }
        }

        return null;
    }

    @Override
    protected LatLng getMapCurrentPoint() {
        android.graphics.Point middlePoint = getTouchEventMiddlePoint();
        if (mapView != null && middlePoint != null) {
            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null)
                return null;

            Point geoPoint = mapWindow.screenToWorld(new ScreenPoint(middlePoint.x, middlePoint.y));
            if (geoPoint != null)
                return new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
        }

        return null;
    }

    /**
     * Without a map this returns an empty position, not null.
     */
    @Override
    protected MapGeoPosition getPinPosition() {
        if (mapView != null) {
            return adjustForPin(new MapGeoPosition(mapView.getMap().getCameraPosition().getTarget().getLatitude(),
                            mapView.getMap().getCameraPosition().getTarget().getLongitude()),
                    mapView.getMap().getCameraPosition().getZoom(), true);
        }

        return new MapGeoPosition();
    }

    /**
     * y is moved up by the road event offset and clamped at 0 before conversion, so points are
     * resolved above the touch.
     */
    @Override
    public MapGeoPosition screenToGeoPosition(double x, double y) {
        y -= (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        if (mapView != null) {
            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null)
                return null;

            Point geoPoint = mapWindow.screenToWorld(new ScreenPoint((float) x, (float) Math.max(y, 0.0)));
            if (geoPoint != null)
                return new MapGeoPosition(geoPoint.getLatitude(), geoPoint.getLongitude());
        }

        return null;
    }

    /**
     * Shifts the position's latitude down by the gap between the camera target and the center of
     * the area above pinOffset. Example: height 1000 and pinOffset 200 give 500 + (500 - 800) +
     * 400 = 600 px; the latitude difference between y = 600 and the target is subtracted.
     */
    @Override
    protected void onPositionDrawn(MapGeoPosition position) {
        if (mapView == null)
            return;

        MapWindow mapWindow = mapView.getMapWindow();
        if (mapWindow == null)
            return;

        int halfHeight = getHeight() / 2;
        int halfWidth = getWidth() / 2;
        int visibleHeight = getHeight() - pinOffset;
        int visibleCenterY = halfHeight + (halfHeight - visibleHeight) + visibleHeight / 2;

        Point geoPoint = mapWindow.screenToWorld(new ScreenPoint(halfWidth, visibleCenterY));
        if (geoPoint != null) {
            Point target = mapView.getMap().getCameraPosition().getTarget();
            double latDif = Math.abs(geoPoint.getLatitude() - target.getLatitude());
            position.setLatitude(position.getLatitude() - latDif);
        }
    }

    /**
     * Centers the camera on a position at the current zoom. cameraMoveAllowed works as a lock:
     * calls during a move are dropped, and the lock is released when the animation completes or at
     * once for an instant move.
     */
    @Override
    public void moveCamera(MapGeoPosition position, boolean animated) {
        if (!cameraMoveAllowed || mapView == null || position == null || !position.withCoordinates())
            return;

        // In order creation the move is animated only when createOrderAnimationEnabled allows it.
        if (displayType == MapViewBase.DisplayType.CREATE_ORDER)
            animated &= createOrderAnimationEnabled;

        cameraMoveAllowed = false;

        Point point;
        // In pin mode the target is lowered by the pin offset so the pin ends up over the point;
        // the ripple and departure-with-crews layers center the point directly.
        if (pinModeEnabled && markersDisplayingType != MapLayer.RIPPLE_ANIMATION &&
                markersDisplayingType != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
            MapGeoPosition adjustedPosition = adjustForPin(position, mapView.getMap().getCameraPosition().getZoom(), false);
            point = new Point(adjustedPosition.getLatitude(), adjustedPosition.getLongitude());
        } else {
            point = new Point(position.getLatitude(), position.getLongitude());
        }

        CameraPosition cameraPosition = new CameraPosition(point, mapView.getMap().getCameraPosition().getZoom(), 0f, 0f);
        if (animated) {
            mapView.getMap().move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.75f), finished -> onCameraMoveDone(finished));
        } else {
            mapView.getMap().move(cameraPosition);
            cameraMoveAllowed = true;
        }
    }

    /**
     * Does nothing when the zoom is 13 or lower. Otherwise animatingCamera is set and
     * onZoomMoveFinished clears it or chains further steps.
     */
    @Override
    public void animateCamera(MapGeoPosition position, boolean useDefaultZoom) {
        if (mapView == null)
            return;

        float zoom;
        if (useDefaultZoom)
            zoom = MapSettings.getInstance().getZoom();
        else
            zoom = mapView.getMap().getCameraPosition().getZoom();

        if (zoom > 13f) {
            animatingCamera = true;
            moveCameraTo(position, zoom);
        }
    }

    /**
     * Jumps to the last stepped target at zoom 13 without animation, cutting a chain of
     * moveCameraTo steps short.
     */
    @Override
    public void finishZoomAnimation() {
        Point target = cameraTarget;
        if (target != null && animatingCamera && mapView != null) {
            CameraPosition cameraPosition = new CameraPosition(target, 13f, 0f, 0f);
            mapView.getMap().move(cameraPosition);
        }

        animatingCamera = false;
    }

    /**
     * Skipped while the user is touching the map, so the camera is not moved under their finger.
     */
    @Override
    protected void drawRoute(MapGeoPosition position, List route) {
        if (mapView == null || isTouchedByUser())
            return;

        PolylineBuilder builder = new PolylineBuilder();
        for (Object object : route) {
            MapGeoPosition point = (MapGeoPosition) object;
            builder.append(new Point(point.getLatitude(), point.getLongitude()));
        }

        Polyline polyline = builder.build();
        BoundingBox boundingBox = BoundingBoxHelper.getBounds(polyline);

        Map map = mapView.getMap();

        CameraPosition cameraPosition = map.cameraPosition(boundingBox);
        // The target comes from MapKit's fit of the route's bounding box, and 0.8 zoom levels are
        // removed so the route has a margin around it.
        CameraPosition follow = new CameraPosition(cameraPosition.getTarget(), cameraPosition.getZoom() - 0.8f, cameraPosition.getAzimuth(), cameraPosition.getTilt());
        map.move(follow, new Animation(Animation.Type.SMOOTH, 0.75f), null);
    }

    /**
     * The extreme points are found before the camera moves and passed on, so every fit step
     * measures the same route. Nothing happens while the user is touching the map or when the
     * route already fits the screen.
     */
    @Override
    protected void drawRouteToPosition(MapGeoPosition mapGeoPosition, MapGeoPosition[] routePositions) {
        if (isTouchedByUser())
            return;

        LatLng northMostPoint = BearingCalculator.getExtremePoint(routePositions, BearingCalculator.CompassDirection.NORTH);
        LatLng southMostPoint = BearingCalculator.getExtremePoint(routePositions, BearingCalculator.CompassDirection.SOUTH);
        LatLng eastMostPoint = BearingCalculator.getExtremePoint(routePositions, BearingCalculator.CompassDirection.EAST);
        LatLng westMostPoint = BearingCalculator.getExtremePoint(routePositions, BearingCalculator.CompassDirection.WEST);

        if (mapGeoPosition != null && mapView != null && mapView.getMap() != null && !isRouteInsideScreen(routePositions)) {
            Point a = new Point(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude());
            CameraPosition position = new CameraPosition(a, zoomLevel, mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());
            mapView.getMap().move(position, getCurrentAnimation(), finished -> {
                onRouteFitFinished(northMostPoint, southMostPoint, eastMostPoint, westMostPoint, mapGeoPosition, finished);
            });
        }
    }

    @Override
    protected void onMapPaused() {
    }

    /**
     * Converts between the camera center and the point under the pin. The latitude gap between the
     * camera target and the screen point at the pin's top margin is added when isCenterAdjust is
     * true and subtracted when it is false, so the two directions undo each other at the same
     * zoom.
     */
    protected MapGeoPosition adjustForPin(MapGeoPosition mapCenter, double zoom, boolean isCenterAdjust) {
        if (mapView != null) {
            if (mapView.getMapWindow() == null)
                return mapCenter;

            // Getting dimensions of the screen
            int pinViewYMargin = getPinViewTopMarginPx();
            int screenXCenter = ScreenUtils.getScreenWidth() / 2;

            // Converting location on screen to
            // geographical coordinates
            ScreenPoint centeredScreenPoint = new ScreenPoint(screenXCenter, pinViewYMargin);
            Point centeredRegionPoint = mapView.getMapWindow().screenToWorld(centeredScreenPoint);

            if (centeredRegionPoint != null) {
                // Getting current map center in
                // geographical coordinates
                Point mapCenterGeoPosition = mapView.getMap().getCameraPosition().getTarget();

                // Calculating difference between
                // the current position and the
                // position to be adjusted
                double latDif = Math.abs(centeredRegionPoint.getLatitude() - mapCenterGeoPosition.getLatitude());
                MapGeoPosition adjustedCenter = new MapGeoPosition();
                adjustedCenter.setLongitude(mapCenter.getLongitude());
                // Example: a gap of 0.002 turns 55.750 into 55.752 when adjusting to the pin and
                // into 55.748 when computing the camera target. The longitude is kept.
                adjustedCenter.setLatitude(mapCenter.getLatitude() - (isCenterAdjust ? -latDif : latDif));
                return adjustedCenter;
            }
        }

        return mapCenter;
    }

    /**
     * Dimming applies only while a bus type is selected. An assigned crew is dimmed to 0.35 only
     * for a prior order; other markers are dimmed when their type is hidden and they are not free.
     */
    protected float markerOpacity(MapMarkerDescriptor item) {
        if (!isBusSelected())
            return 1f;

        if (isOrderedCrewMode() && isAssignedCrewMarker(item)) {
            if (OrderProvider.getInstance().isOrderPrior())
                return 0.35f;
            else return 1f;
        }
        return !isTypeVisible(item.getMarkerType()) && !item.isFree() ? 0.35f : 1f;
    }

    /**
     * Every event is saved for getClickPoint and passed to both the gesture detector and the
     * superclass. The pointer count decides which map gestures are active.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lastTouchEvent = ev;

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A single-finger press starts the 100 ms timer that switches to scroll-only,
                // unless touch is locked.
                if (!touchLocked)
                    startIdleTimer();
                break;

            case MotionEvent.ACTION_MOVE:
                // MOVE returns here so the detector and the superclass each see the event once,
                // not a second time below.
                if (scrollEnabled || touchLocked)
                    updateGestureFocus();
                gestureDetector.onTouchEvent(ev);
                return super.dispatchTouchEvent(ev);

            // A second finger switches to zoom-only through pauseAutoCamera.
            case MotionEvent.ACTION_POINTER_DOWN:
                pauseAutoCamera();
                break;

            // On release every gesture is enabled again and touch is locked, so the next single
            // press skips the idle timer unless touchLocked is reset elsewhere.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mapView != null) {
                    Map map = mapView.getMap();
                    map.setScrollGesturesEnabled(true);
                    map.setZoomGesturesEnabled(true);
                }

                resetIdleTimer();

                scrollEnabled = true;
                touchLocked = true;
                break;
        }

        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Makes MapKit zoom around the chosen center, preferring getCenterLatLng(true) and falling
     * back to the touch midpoint. Nothing changes when neither exists or the map is gone.
     */
    private void updateGestureFocus() {
        LatLng centerPoint;
        if (getCenterLatLng(true) != null)
            centerPoint = getCenterLatLng(true);
        else
            centerPoint = getMapCurrentPoint();

        if (centerPoint == null || mapView == null)
            return;

        MapWindow mapWindow = mapView.getMapWindow();
        if (mapWindow == null)
            return;

        ScreenPoint focusPoint = mapWindow.worldToScreen(new Point(centerPoint.latitude, centerPoint.longitude));
        mapView.getMapWindow().setGestureFocusPoint(focusPoint);
        mapView.getMapWindow().setGestureFocusPointMode(GestureFocusPointMode.AFFECTS_ALL_GESTURES);
        gestureFocusNeeded = false;
    }

    /**
     * Restarts the view and MapKit that onMapReady or onPause stopped.
     */
    @Override
    public void onResume() {
        if (mapView != null)
            mapView.onStart();

        MapKitFactory.getInstance().onStart();
        super.onResume();
    }

    /**
     * Animations are disposed and every layer cleared before the map stops. mapView is nulled
     * last, after super.onPause, so every later call that checks it returns early until
     * initMapState inflates a new view.
     */
    @Override
    public void onPause() {
        clearDepartureCircle();
        clearDepartureRoute();
        clearDepartureBackRoute();
        cancelAnimatedRouteTask();
        clearTransportRoute();
        cancelOrderAnimation();
        clearRouteAndFlag();
        stopMapView();

        MapKitFactory.getInstance().onStop();

        clearMap(true);

        resetRoutes();

        super.onPause();

        mapView = null;
    }

    /**
     * Sets up the map once per view: the API key is set only once, recorded in MapSettings, MapKit
     * is initialized, and the layout is inflated.
     */
    @Override
    public void initMapState() {
        // MapKit takes the API key before initialize is called, so this block comes first.
        if (!MapSettings.getInstance().isApiKeySet()) {
            MapKitFactory.setApiKey(getContext().getString(R.string.yandex_map_key));
            MapSettings.getInstance().setApiKeySet(true);
        }

        MapKitFactory.initialize(getContext());

        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_yandex, this, true);
        mapView = findViewById(R.id.yandex_map_view);

        if (mapView != null) {
            mapView.getMap().setRotateGesturesEnabled(false);
            mapView.getMap().setTiltGesturesEnabled(false);
            mapView.getMap().setZoomGesturesEnabled(true);

            setupMapView();
            restoreCameraPosition();
            initGestureDetector();

            // MapKit reports the loaded map later, from its own loop, and keeps no strong reference
            // to the listener.
            mapLoadedListener = statistics -> {
                if (listener != null)
                    listener.onMapLoaded();
            };
            mapView.getMap().setMapLoadedListener(mapLoadedListener);
        }

        super.initMapState();
    }

    /**
     * Moves without animation to the initial position and syncs zoomLevel with the configured
     * zoom, so later fit steps start from the same value.
     */
    protected void restoreCameraPosition() {
        if (mapInitialPosition != null && mapView != null) {
            zoomLevel = MapSettings.getInstance().getZoom();
            CameraPosition position = new CameraPosition(new Point(mapInitialPosition.getLatitude(), mapInitialPosition.getLongitude()), MapSettings.getInstance().getZoom(), 0, 0);
            mapView.getMap().move(position);
        }
    }

    @Override
    public void onMapReady() {
        // The map and MapKit are stopped here; onStart and onResume start them again.
        if (mapView != null)
            mapView.onStop();

        MapKitFactory.getInstance().onStop();
    }

    /**
     * Chooses a drawing path by route marker type. Type -104 is drawn statically in the history
     * layers and animated elsewhere; types not listed are ignored.
     */
    public void dispatchRouteUpdate(RouteMarker routeMarker) {
        if (routeMarker != null) {
            switch (routeMarker.getMarkerType()) {
                case -107:
                    drawRouteTrack(routeMarker);
                    break;

                case -106:
                    drawReleaseRoute(routeMarker);
                    break;

                case -104:
                    if (markersDisplayingType == MapLayer.SPECIAL_TRANSPORT_HISTORY ||
                            markersDisplayingType == MapLayer.ORDERS_HISTORY ||
                            markersDisplayingType == MapLayer.ORDERS_HISTORY_DETAIL)
                        drawOrderRouteTrack(routeMarker);
                    else
                        drawOrderRoute(routeMarker);
                    break;

                case -109:
                    drawTransportRoute(routeMarker);
                    break;
            }
        }
    }

    /**
     * Jumps to the configured minimum zoom at the current target, resetting azimuth and tilt to 0.
     */
    public void moveToMinZoom() {
        if (mapView != null) {
            CameraPosition pos = new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), MapSettings.getInstance().getMinZoom(), 0f, 0f);
            mapView.getMap().move(pos);
        }
    }

    /**
     * Targets outside the map's zoom range are ignored rather than clamped. The move is instant
     * and keeps target, azimuth and tilt.
     */
    @Override
    public void setZoom(float targetZoom) {
        if (mapView == null)
            return;

        float lowestZoom = mapView.getMap().getMaxZoom();
        float smallestZoom = mapView.getMap().getMinZoom();

        if (targetZoom > lowestZoom || targetZoom < smallestZoom)
            return;

        CameraPosition cameraPosition = new CameraPosition(
                mapView.getMap().getCameraPosition().getTarget(),
                targetZoom,
                mapView.getMap().getCameraPosition().getAzimuth(),
                mapView.getMap().getCameraPosition().getTilt());

        mapView.getMap().move(cameraPosition);
    }

    /**
     * Stops both route animations and clears every route layer. Only the marker layer depends on
     * clearMarkers; the circle and overlay stay.
     */
    @Override
    public void clearMap(boolean clearMarkers) {
        if (clearMarkers)
            clearAllMarkers();

        cancelOrderAnimation();
        clearRouteAndFlag();
        clearDepartureRoute();
        clearTransportRoute();
        cancelAnimatedRouteTask();
        clearOrderRouteLayer();
        clearReleaseRoute();
        clearDepartureBackRoute();
        clearSourceRoute();
        resetRoutes();
    }

    @Override
    protected boolean isMapReady() {
        return true;
    }

    /**
     * The polygon spans latitudes ±89.3 and longitudes just short of ±180, so it covers
     * practically the whole visible map without crossing the antimeridian. It is created once and
     * removed only while still valid.
     */
    @Override
    protected void setOverlayVisible(boolean flag) {
        if (flag) {
            if (backgroundPolygon == null) {
                List<Point> polygonPoints = new ArrayList<>();
                polygonPoints.add(new Point(-89.3, 179.9999));
                polygonPoints.add(new Point(89.3, 179.9999));
                polygonPoints.add(new Point(89.3, -179.9999));
                polygonPoints.add(new Point(-89.3, -179.9999));
                LinearRing polygonOuterRing = new LinearRing(polygonPoints);
                List<LinearRing> polygonInnerRingList = new ArrayList<>();
                Polygon polygon = new Polygon(polygonOuterRing, polygonInnerRingList);

                backgroundPolygon = glassLayer.addPolygon(polygon);
                backgroundPolygon.setStrokeWidth(0f);
                backgroundPolygon.setFillColor(ContextCompat.getColor(getContext(), R.color.yandex_map_semi_transparent_layer));
            }
        } else {
            if (backgroundPolygon != null && backgroundPolygon.isValid()) {
                glassLayer.remove(backgroundPolygon);
                backgroundPolygon = null;
            }
        }
    }

    /**
     * One step of the route fit: move to the target at newZoomLevel and let onZoomStepFinished
     * decide whether to step again. The zoom limits are read once here and handed to the callback.
     */
    public void moveToRoutePosition(MapGeoPosition finalPosition, LatLng northPosition, LatLng southPosition, LatLng eastPosition, LatLng westPosition, float newZoomLevel) {
        if (mapView == null)
            return;

        float lowestZoom = mapView.getMap().getMaxZoom();
        float smallestZoom = mapView.getMap().getMinZoom();

        cameraTarget = new Point(finalPosition.getLatitude(), finalPosition.getLongitude());
        CameraPosition cameraPosition = new CameraPosition(
                cameraTarget, newZoomLevel, mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());
        mapView.getMap().move(cameraPosition, getCurrentAnimation(), finished -> onZoomStepFinished(newZoomLevel, lowestZoom, smallestZoom, northPosition, southPosition, eastPosition, westPosition, finished));
    }

    /**
     * Ends or continues the fit loop. State -1 below the maximum zoom steps in by 0.025, state 1
     * above the minimum steps out by 0.025, and anything else stops with routeFitReady set. The
     * fit is abandoned the same way when the route is not drawable or the user touches the map.
     */
    private void onZoomStepFinished(float finalZoom, float maxZoom, float minZoom, LatLng northPosition, LatLng southPosition, LatLng eastPosition, LatLng westPosition, boolean finished) {
        if (!finished)
            return;

        if (isRouteDrawable() && !isTouchedByUser()) {
            int paddingState = zoomPaddingState;
            float nextZoom;
            if (paddingState == -1 && zoomLevel < maxZoom) {
                nextZoom = finalZoom + 0.025f;
            } else if (paddingState == 1 && zoomLevel > minZoom) {
                nextZoom = finalZoom - 0.025f;
            } else {
                animatingCamera = false;
                routeFitReady = true;
                return;
            }

            // Each step recenters on the last center, shifted by onPositionDrawn, recomputes the
            // state and moves again, so the zoom creeps in 0.025 steps until compareBounds stops
            // returning -1 or 1.
            if (paddingState == -1 && zoomLevel != maxZoom || paddingState == 1 && zoomLevel != minZoom) {
                zoomLevel = nextZoom;

                // Without a center the loop stops here, with the zoom reached so far.
                LatLng center = lastCenterLatLng;
                if (center != null) {
                    MapGeoPosition finalPosition = new MapGeoPosition(center.latitude, center.longitude);
                    onPositionDrawn(finalPosition);

                    zoomPaddingState = computeBoundsZoom(northPosition, southPosition, eastPosition, westPosition);

                    moveToRoutePosition(finalPosition, northPosition, southPosition, eastPosition, westPosition, nextZoom);

                    // In the ripple layer, dropping from above integer zoom 14 to 14 or below
                    // resets the ripple once and flags the pin for an update.
                    if (markersDisplayingType == MapLayer.RIPPLE_ANIMATION && mapView != null) {
                        int currentZoom = (int) mapView.getMap().getCameraPosition().getZoom();
                        if (currentZoom <= 14f && lastIntZoom > 14f) {
                            pinUpdatePending = true;
                            resetRippleState();
                        }
                        lastIntZoom = currentZoom;
                    }

                    return;
                }

                animatingCamera = false;
                routeFitReady = true;
                return;
            }

            animatingCamera = false;
            routeFitReady = true;

            if (mapView == null)
                return;

            zoomLevel = mapView.getMap().getCameraPosition().getZoom();
            if (!crossesZoomThreshold())
                return;
        } else {
            // When the fit cannot continue, zoomLevel is synced with the camera and the ripple is
            // reset only if the zoom crossed 14 since lastZoom.
            animatingCamera = false;
            routeFitReady = true;

            if (mapView == null)
                return;

            zoomLevel = mapView.getMap().getCameraPosition().getZoom();
            if (!crossesZoomThreshold())
                return;
        }

        pinUpdatePending = true;
        resetRippleState();
    }

    /**
     * True when zoom 14 was crossed in either direction between lastZoom and zoomLevel. Example:
     * 13.5 to 14.2 is true; landing exactly on 14 is false.
     */
    private boolean crossesZoomThreshold() {
        return (lastZoom < 14 && zoomLevel > 14) ||
                (lastZoom > 14 && zoomLevel < 14);
    }

    // Collects the displayed markers that no longer match the new list and removes them from the layer
    private void refreshMarkers(List newMarkers) {
        // Placemarks are gathered first and removed after the loop, because markerItems cannot be
        // changed while its key set is iterated.
        ArrayList<PlacemarkMapObject> toRemove = new ArrayList<>();

        for (Object object : markerItems.keySet()) {
            PlacemarkMapObject matchingMarker = (PlacemarkMapObject) object;
            if (matchingMarker == null)
                continue;

            MapMarkerDescriptor listedMarker = (MapMarkerDescriptor) markerItems.get(matchingMarker);
            if (listedMarker == null || listedMarker.getMarkerType() == null)
                continue;

            // Markers of type 0 and above stay only when the new list still contains them at the
            // same position. Negative types always go to the switch below, which decides per type.
            if (listedMarker.getMarkerType() < 0 ||
                    containsMarker(newMarkers, listedMarker) &&
                            isSameMarkerPosition(matchingMarker, findMarkerById(listedMarker.getMarkerType(), newMarkers), listedMarker)) {
                // A kept marker with a non-negative type needs nothing more; its animation is
                // updated later in drawMarkers.
                if (listedMarker.getMarkerType() >= 0)
                    continue;

                MapMarkerDescriptor newMarker = findMarkerById(listedMarker.getMarkerType(), newMarkers);

                switch (listedMarker.getMarkerType()) {
                    // Type -108 stays only in the bus stops layer while the list still contains
                    // it.
                    case -108:
                        if (markersDisplayingType == MapLayer.STOPS_BUSES_ADDRESSES && containsMarker(newMarkers, listedMarker))
                            continue;

                        toRemove.add(matchingMarker);
                        continue;

                    // Type -105 stays while no road event change is pending and its time window is
                    // current; otherwise it is removed and the pending flag cleared so the markers
                    // are redrawn once.
                    case -105:
                        if (!RoadEventsManager.getInstance().isPending() && isInTimeRange(listedMarker.getStartDate(), listedMarker.getEndDate()))
                            continue;

                        RoadEventsManager.getInstance().setPending(false);
                        toRemove.add(matchingMarker);
                        continue;

                    // In the crew and ordered-crew layers, type -103 is kept unless the item
                    // changed; other layers always remove it. A changed highlight also forces
                    // removal so the icon is rebuilt. A placemark may be added to toRemove twice,
                    // and removing it twice does no harm.
                    case -103:
                        if (markersDisplayingType == MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS ||
                                markersDisplayingType == MapLayer.MAIN_SCREEN_CREWS ||
                                markersDisplayingType == MapLayer.RIPPLE_ANIMATION ||
                                markersDisplayingType == MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS ||
                                markersDisplayingType == MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            if (!isSameMarker(listedMarker, newMarker)) {
                                toRemove.add(matchingMarker);

                                MapObjectTapListener listener = createTapListenerFor(listedMarker);
                                if (listener != null)
                                    markerListeners.remove(listener);
                            }
                        } else {
                            toRemove.add(matchingMarker);

                            MapObjectTapListener listener = createTapListenerFor(listedMarker);
                            if (listener != null)
                                markerListeners.remove(listener);
                        }

                        if (isHighlightChanged(matchingMarker, listedMarker)) {
                            toRemove.add(matchingMarker);

                            MapObjectTapListener listener = createTapListenerFor(listedMarker);
                            if (listener != null)
                                markerListeners.remove(listener);
                        }
                        continue;

                    // Type -102 is removed when it is gone from the list or its new location
                    // differs from the old one.
                    case -102:
                        if (!containsMarker(newMarkers, listedMarker)) {
                            toRemove.add(matchingMarker);

                            MapObjectTapListener listener = createTapListenerFor(listedMarker);
                            if (listener != null)
                                markerListeners.remove(listener);
                        } else if (newMarker != null && !BearingCalculator.isSameLocation(newMarker.getPosition(), listedMarker.getPosition())) {
                            toRemove.add(matchingMarker);

                            MapObjectTapListener listener = createTapListenerFor(listedMarker);
                            if (listener != null)
                                markerListeners.remove(listener);
                        }
                        continue;

                    // Type -101 depends on the layer: the main screen keeps it if unchanged, the
                    // pre-screen always rebuilds it, the departure and ordered-crew layers also
                    // check the highlight, and every other layer removes it.
                    case -101:
                        if (markersDisplayingType == MapLayer.MAIN_SCREEN_CREWS) {
                            if (!isSameMarker(listedMarker, newMarker)) {
                                toRemove.add(matchingMarker);

                                MapObjectTapListener listener = createTapListenerFor(listedMarker);
                                if (listener != null)
                                    markerListeners.remove(listener);
                            }
                        } else if (markersDisplayingType == MapLayer.PRE_SCREEN_CREWS) {
                            toRemove.add(matchingMarker);

                            MapObjectTapListener listener = createTapListenerFor(listedMarker);
                            if (listener != null)
                                markerListeners.remove(listener);
                        } else if (markersDisplayingType == MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS ||
                                markersDisplayingType == MapLayer.RIPPLE_ANIMATION ||
                                markersDisplayingType == MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS ||
                                markersDisplayingType == MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            if (!isSameMarker(listedMarker, newMarker)) {
                                toRemove.add(matchingMarker);

                                MapObjectTapListener listener = createTapListenerFor(listedMarker);
                                if (listener != null)
                                    markerListeners.remove(listener);
                            }

                            if (isHighlightChanged(matchingMarker, listedMarker)) {
                                toRemove.add(matchingMarker);

                                MapObjectTapListener listener = createTapListenerFor(listedMarker);
                                if (listener != null)
                                    markerListeners.remove(listener);
                            }
                        } else {
                            toRemove.add(matchingMarker);

                            MapObjectTapListener listener = createTapListenerFor(listedMarker);
                            if (listener != null)
                                markerListeners.remove(listener);
                        }
                        continue;

                    // Type -100 is rebuilt when its flat style or content changes; the main screen
                    // also compares tag ids, and the departure and ordered-crew layers compare
                    // highlight state.
                    case -100:
                        if (newMarker != null && listedMarker.isFlat() != newMarker.isFlat()) {
                            toRemove.add(matchingMarker);

                            MapObjectTapListener listener = createTapListenerFor(listedMarker);
                            if (listener != null)
                                markerListeners.remove(listener);
                        } else if (!isSameMarker(listedMarker, newMarker)) {
                            toRemove.add(matchingMarker);

                            MapObjectTapListener listener = createTapListenerFor(listedMarker);
                            if (listener != null)
                                markerListeners.remove(listener);
                        } else if (markersDisplayingType == MapLayer.MAIN_SCREEN_CREWS) {
                            // Tag ids are compared with equals, so two null tags also count as a
                            // change and cause removal.
                            Integer listedTag = getMarkerTagId(newMarker);
                            Integer newTag = getMarkerTagId(listedMarker);

                            if (listedTag == null || newTag == null || !listedTag.equals(newTag)) {
                                toRemove.add(matchingMarker);

                                MapObjectTapListener listener = createTapListenerFor(listedMarker);
                                if (listener != null)
                                    markerListeners.remove(listener);
                            }
                        } else if (markersDisplayingType == MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS || markersDisplayingType == MapLayer.RIPPLE_ANIMATION ||
                                markersDisplayingType == MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS || markersDisplayingType == MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            if (!isSameMarker(listedMarker, newMarker)) {
                                toRemove.add(matchingMarker);

                                MapObjectTapListener listener = createTapListenerFor(listedMarker);
                                if (listener != null)
                                    markerListeners.remove(listener);
                            }

                            if (isHighlightChanged(matchingMarker, listedMarker)) {
                                toRemove.add(matchingMarker);

                                MapObjectTapListener listener = createTapListenerFor(listedMarker);
                                if (listener != null)
                                    markerListeners.remove(listener);
                            }
                        } else if (markersDisplayingType == MapLayer.PRE_SCREEN_CREWS) {
                            toRemove.add(matchingMarker);

                            MapObjectTapListener listener = createTapListenerFor(listedMarker);
                            if (listener != null)
                                markerListeners.remove(listener);
                        }
                        continue;

                    default:
                        continue;
                }
            } else {
                // Non-negative markers that left the list or moved are always removed; the extra
                // highlight check only repeats the removal.
                if (isHighlightChanged(matchingMarker, listedMarker)) {
                    toRemove.add(matchingMarker);

                    MapObjectTapListener listener = createTapListenerFor(listedMarker);
                    if (listener != null)
                        markerListeners.remove(listener);
                }

                toRemove.add(matchingMarker);

                MapObjectTapListener listener = createTapListenerFor(listedMarker);
                if (listener != null)
                    markerListeners.remove(listener);
            }
        }

        // Only still-valid placemarks are dropped from markerItems, while highlight flags are
        // dropped in every case. Layer removal is guarded so one failure is logged and does not
        // stop the rest of the pass.
        for (PlacemarkMapObject marker : toRemove) {
            if (marker != null && marker.isValid())
                markerItems.remove(marker);

            markerHighlightFlags.remove(marker);

            if (marker != null && marker.isValid()) {
                try {
                    markersLayer.remove(marker);
                } catch (Throwable throwable) {
                    Logger2.getInstance().logException(throwable);
                }
            }
        }
    }

    /**
     * Handles double-tap itself so the zoom centers on the chosen point instead of the tapped one.
     */
    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {

                    // The center point is preferred and the tap point used as fallback. The event
                    // is consumed even when neither is available.
                    @Override
                    public boolean onDoubleTapEvent(MotionEvent e) {
                        LatLng centerPoint = null;
                        if (getCenterLatLng(true) != null)
                            centerPoint = getCenterLatLng(true);

                        if (centerPoint == null)
                            centerPoint = getClickPoint();

                        if (centerPoint == null || mapView == null)
                            return true;

                        Point center = new Point(centerPoint.latitude, centerPoint.longitude);
                        ScreenPoint centerScreenPoint = mapView.getMapWindow().worldToScreen(center);

                        mapView.getMapWindow().setGestureFocusPoint(centerScreenPoint);
                        mapView.getMapWindow().setGestureFocusPointMode(GestureFocusPointMode.AFFECTS_ALL_GESTURES);

                        // The zoom is doubled, e.g. 8 becomes 16, with azimuth and tilt kept.
                        // animatingCamera stays set until the move finishes.
                        CameraPosition cameraPosition = new CameraPosition(
                                center,
                                mapView.getMap().getCameraPosition().getZoom() * 2f,
                                mapView.getMap().getCameraPosition().getAzimuth(),
                                mapView.getMap().getCameraPosition().getTilt());

                        animatingCamera = true;
                        mapView.getMap().move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.75f), finished -> onZoomFinished(finished));

                        gestureFocusNeeded = false;

                        return true;
                    }

                    private void onZoomFinished(boolean finished) {
                        animatingCamera = false;
                    }
                });
    }

    /**
     * Returns the source point for the next step, or null when fewer than two key points are
     * queued. A current point with coordinates, set while a step is running or after a cancel,
     * takes priority; otherwise the queue head is removed and used.
     */
    private KeyPoint nextKeyPoint(PlacemarkMapObject marker) {
        KeyPoint keyPoint = null;

        if (marker != null && marker.isValid()) {
            MapMarkerDescriptor existingItem = (MapMarkerDescriptor) markerItems.get(marker);
            if (existingItem == null)
                return null;

            if (existingItem.getMarkerType() != null && existingItem.getMarkerType() >= 0) {
                Queue queue = existingItem.getKeyPoints();
                if (queue.size() <= 1)
                    return null;

                keyPoint = existingItem.getCurrentKeyPoint();
                if (keyPoint == null || keyPoint != null && !keyPoint.withCoordinates())
                    keyPoint = (KeyPoint) queue.poll();
            }
        }

        return keyPoint;
    }

    /**
     * Called on each animation frame. The source key point is overwritten with the animated
     * position and stored as current, so a cancelled step resumes from where the marker stopped;
     * the pin is moved along as well.
     */
    private void onMarkerAnimationUpdate(KeyPoint keyPoint, MapMarkerDescriptor existingItem, PlacemarkMapObject marker, ValueAnimator animation) {
        if (animation.getAnimatedValue() instanceof LatLng) {
            LatLng value = (LatLng) animation.getAnimatedValue();
            if (value == null)
                return;

            if (keyPoint != null)
                keyPoint.setLatLng(value);

            if (existingItem != null)
                existingItem.setCurrentKeyPoint(keyPoint);

            setPinPosition(value.latitude, value.longitude);
            setMarkerPosition(marker, new Point(value.latitude, value.longitude));
        }
    }

    /**
     * Integer radius animation with linear timing; both ends are truncated to whole meters.
     */
    public void startRadiusAnimation(Point departureCenter, CircleMapObject circleMapObject, double edgePoint, double radius) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt((int) radius, (int) edgePoint);
        valueAnimator.setInterpolator(radiusInterpolator);
        valueAnimator.addUpdateListener(animation -> updateCircleRadius(circleMapObject, departureCenter, animation));
        valueAnimator.setDuration(7000L);
        valueAnimator.start();
    }

    /**
     * Moves a placemark from its current source point toward the queue head over that point's
     * duration. When the step ends normally the next one starts, so a queue of n points plays n -
     * 1 steps in a row.
     */
    private void animateMarkerStep(PlacemarkMapObject markerObject) {
        // Checking if there's a position to animate the
        // marker to and filling out all the necessary values
        KeyPoint nextKeyPoint = nextKeyPoint(markerObject);
        if (nextKeyPoint == null)
            return;

        MapMarkerDescriptor existingItem = (MapMarkerDescriptor) markerItems.get(markerObject);
        if (existingItem == null)
            return;

        Queue pointsHistory = existingItem.getKeyPoints();
        if (pointsHistory.isEmpty())
            return;

        // Moving on to the animation prep
        KeyPoint nextExistingKeyPoint = (KeyPoint) pointsHistory.peek();
        // The target is only peeked, not removed, so after this step it becomes the next step's
        // source through nextKeyPoint.
        if (nextExistingKeyPoint != null && nextExistingKeyPoint.withCoordinates()) {
            // -1 from getValidRotation means no stored rotation, so the bearing between the two
            // points is computed instead.
            float rotation = nextKeyPoint.getValidRotation(nextExistingKeyPoint);
            if (rotation == -1f)
                rotation = new BearingCalculator().calculateBearing(nextKeyPoint.getLatLng(), nextExistingKeyPoint.getLatLng());

            Bitmap fallbackIcon = createMarkerBitmap(CrewMarkerFactory.getFallbackIconId(), rotation, existingItem);
            if (isMarkerSelectable(existingItem)) {
                Bitmap selectionIcon = getSelectionBitmap();
                if (selectionIcon != null)
                    fallbackIcon = BitmapUtils.mergeBitmaps(fallbackIcon, selectionIcon);
            }
            // Each rotated bitmap gets a fresh random id, so MapKit treats it as a new image
            // rather than reusing an earlier icon with the same id.
            markerObject.setIcon(ImageProvider.fromBitmap(fallbackIcon, false, UUID.randomUUID().toString()));

            // A cancelled step leaves its remaining time in actualDuration, so a resumed step runs
            // only for the rest of the interval; otherwise the full duration is used.
            long durationMillis = nextKeyPoint.getActualDuration() != 0L ?
                    nextKeyPoint.getActualDuration() :
                    nextKeyPoint.getDuration();

            // The evaluator interpolates between the two LatLng values; the animator is built
            // before the equal-point check but only started when the points differ.
            ValueAnimator markerAnimator = ValueAnimator.ofObject(new BearingCalculator.MarkerRotationEvaluator(),
                    nextKeyPoint.getLatLng(), nextExistingKeyPoint.getLatLng());

            // When source and target are equal, no animator runs. The target stays queued as the
            // next step's source, and that step is scheduled after the step's duration, so the
            // timing of the queue is kept.
            if (nextKeyPoint.sameCoordinates(nextExistingKeyPoint)) {
                // There are cases when we
                // shouldn't animate the marker
                existingItem.setCurrentKeyPoint(null);
                scheduleMarkerAnimation(markerObject, durationMillis);

                if (existingItem.getMarkerType() == 1) {
                    Logger2.getInstance().debugWithTag(YandexMapView.class,
                            "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms",
                                    nextKeyPoint.getLatLng().toString(), durationMillis));
                }

                return;
            } else {
                // And there are cases when we
                // should animate the marker via
                // the marker animator
                if (existingItem.getMarkerType() == 1) {
                    Logger2.getInstance().debugWithTag(YandexMapView.class,
                            "MARKERS_ANIM", String.format(Locale.US, "dynamic %1$s -> %2$s rotation %3$.2f in %4$d ms %5$d point in queue",
                                    nextKeyPoint.getLatLng().toString(), nextExistingKeyPoint.getLatLng().toString(),
                                    rotation, durationMillis, pointsHistory.size()));
                }
            }

            // Animators are kept in markerAnimators until they end, so they can be reached from
            // outside this method while they run.
            markerAnimator.setDuration(durationMillis);
            markerAnimator.setInterpolator(linearInterpolator);
            markerAnimator.addUpdateListener(createMarkerUpdateListener(markerObject, nextKeyPoint, existingItem));
            markerAnimator.addListener(createMarkerAnimatorListener(markerObject, nextKeyPoint, nextExistingKeyPoint, durationMillis, markerAnimator, existingItem, pointsHistory));
            markerAnimators.add(markerAnimator);
            markerAnimator.start();
        }
    }

    /**
     * The descriptor's highlighted flag is reused as a cancel marker: start clears it, cancel sets
     * it, and end reads it, since Android calls onAnimationEnd after onAnimationCancel.
     */
    private Animator.AnimatorListener createMarkerAnimatorListener(PlacemarkMapObject markerObject, KeyPoint sourceKeyPoint, KeyPoint targetKeyPoint, long durationMillis, ValueAnimator markerAnimator, MapMarkerDescriptor existingItem, Queue pointsHistory) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The start time and a zeroed remaining duration are recorded so a later cancel
                // can work out how much of the step is left.
                existingItem.setHighlighted(false);
                if (existingItem.getMarkerType() == 1) {
                    Logger2.getInstance().debugWithTag(YandexMapView.class,
                            "MARKERS_ANIM", "animation start");
                }
                sourceKeyPoint.setStartTimestamp(System.currentTimeMillis());
                sourceKeyPoint.setActualDuration(0L);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After a cancel the remaining time is saved. Example: a 3000 ms step cancelled
                // after 1200 ms keeps 1800 ms, and the next step resumes from the stopped position
                // for that long.
                if (existingItem.isHighlighted()) {
                    if (existingItem.getMarkerType() == 1) {
                        Logger2.getInstance().debugWithTag(YandexMapView.class,
                                "MARKERS_ANIM", "animation canceled");
                    }
                    long actualDuration = System.currentTimeMillis() -
                            sourceKeyPoint.getStartTimestamp();
                    sourceKeyPoint.setActualDuration(Math.max(durationMillis - actualDuration, 0L));
                    existingItem.setCurrentKeyPoint(sourceKeyPoint);
                } else {
                    if (existingItem.getMarkerType() == 1) {
                        Logger2.getInstance().debugWithTag(YandexMapView.class,
                                "MARKERS_ANIM", "animation finished");
                    }
                    // On a normal end the current point is cleared so nextKeyPoint takes the old
                    // target from the queue as the new source; with an empty queue the marker
                    // settles on the target.
                    if (!pointsHistory.isEmpty()) {
                        existingItem.setCurrentKeyPoint(null);
                        animateMarkerStep(markerObject);
                    } else
                        existingItem.setCurrentKeyPoint(targetKeyPoint);
                }

                if (markerAnimator != null)
                    markerAnimators.remove(markerAnimator);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                existingItem.setHighlighted(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }

    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(PlacemarkMapObject markerObject, KeyPoint nextKeyPoint, MapMarkerDescriptor existingItem) {
        return animation -> onMarkerAnimationUpdate(nextKeyPoint, existingItem, markerObject, animation);
    }

    /**
     * Target of the delayed start from scheduleMarkerAnimation.
     */
    private void animateMarker(PlacemarkMapObject markerObject) {
        animateMarkerStep(markerObject);
    }

    /**
     * Always returns true, so MapKit treats the tap as handled and does not pass it to objects
     * underneath.
     */
    private boolean onMarkerTapped(MapMarkerDescriptor markerItem, MapObject mapObject, Point point) {
        // We get here if item has been tapped
        markerTapSubject.onNext(markerItem);
        return true;
    }

    /**
     * Gaps under one zoom level count as one, so the period is at most 100 ms. Example: 3 levels
     * give 33 ms.
     */
    private long computeAnimationDuration(float currentZoom, float targetZoom) {
        return (long) Math.max(0f, 100f / Math.max(1f, Math.abs(currentZoom - targetZoom)));
    }

    /**
     * Zoom change per interval tick. Example: 25 ms gives 100 / 25 * 0.25 = 1 level and 100 ms
     * gives 0.25.
     */
    private float computeAnimationSpeed(long duration) {
        return Math.max(0f, (100f / (float) duration * 0.25f));
    }

}
