package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.crew.RoadEventsManager;
import app.crews.CrewsManager;
import app.location.MapSettings;
import app.map.marker.CrewMarkerFactory;
import app.map.model.AddressFocus;
import app.map.model.CrewSortMode;
import app.map.model.MapLayer;
import app.map.model.MapMarkerDescriptor;
import app.map.model.RouteMarker;
import app.order.OrderProvider;
import app.tracking.CrewTypesCache;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import favorite.address.AddressCreatedListener;
import app.logging.Logger2;
import clientinfo.ClientInfoManager;
import gestures.GestureHandler;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import routes.RouteManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.view.view.MarkerWithCustomView;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

/**
 * The map screen part shared by every map provider: the listener, the marker layer, the camera
 * and geocoding flags, the pin offset and the marker rules. The provider views draw.
 */
public abstract class MapViewBase extends FrameLayout {

    /** Map events; every method has an empty default, so a screen takes only the ones it uses. */
    public interface MapViewListener {
        default void onMapLoaded() {}

        default void onMapTouched() {}

        default void onMapClick() {}

        default void onMarkerClick(MapMarkerDescriptor marker) {}

        default void onCameraMove(MapGeoPosition cameraPosition) {}

        default void onCameraMoveEnded() {}

        default void onCameraIdle() {}

        default void onZoomChanged() {}

        default void onPositionChanged(MapGeoPosition position) {}

        default void onCityChanged(CityInfo cityInfo) {}

        default void onLocationReceived() {}

        default void onMyLocationClick() {}

        default void refreshMenu() {}
    }

    public enum DisplayType {
        MAIN,
        CREATE_ORDER,
        FAVORITE_ADDRESS
    }

    protected static final int STANDARD_MAP_PADDING = 100;
    protected static final int LONG_MAP_PADDING = 200;

    protected MapViewListener listener;
    protected DisplayType displayType = DisplayType.MAIN;
    protected MapLayer markersDisplayingType = MapLayer.MAIN_SCREEN_CREWS;
    protected MapSettings.MapProvider mapType = MapSettings.getInstance().getProvider();
    protected MapGeoPosition mapInitialPosition;
    protected MapGeoPosition departurePosition;
    protected MapGeoPosition lastPinPosition;
    protected LatLng lastCenterLatLng;

    protected final PublishSubject<MapGeoPosition> geocodeSubject = PublishSubject.create();
    protected final PublishSubject<MapMarkerDescriptor> markerClickSubject = PublishSubject.create();
    protected final PublishSubject<MapMarkerDescriptor> markerTapSubject = markerClickSubject;
    protected final CompositeDisposable compositeDisposable = new CompositeDisposable();
    protected final CompositeDisposable animationDisposable = new CompositeDisposable();
    protected Disposable trackDisposable;
    private Disposable geocodeDisposable;
    protected Disposable orderTrackDisposable;
    protected Disposable orderRouteDisposable;
    protected Disposable animatedRouteDisposable;
    protected Disposable zoomDisposable;
    protected Disposable zoomToDefaultDisposable;
    protected Disposable cameraZoomDisposable;

    protected Handler handler = new Handler(Looper.getMainLooper());
    protected Runnable runnable;
    protected android.view.GestureDetector gestureDetector;
    protected final GestureHandler touchHandler = new GestureHandler();
    protected MotionEvent lastTouchEvent;
    protected int touchCount;

    protected final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    protected final LinearInterpolator linearInterpolator = new LinearInterpolator();
    protected final List<Animator> markerAnimators = new ArrayList<>();

    protected RouteMarker currentTrack;
    protected RouteMarker sourceTrack;
    protected RouteMarker sourceRoute;
    protected RouteMarker releaseRoute;
    protected RouteMarker stopsRoute;
    protected RouteMarker orderRoute;
    protected RouteMarker departureRoute;
    protected RouteMarker transportRoute;
    protected long stopsRouteId;
    protected long transportRouteId;

    protected int bottomPadding;
    protected int mapBottomPadding;
    protected int standardMapPadding;
    protected int longMapPadding;
    protected int pinOffset;
    protected int circleFillColor;
    protected int circleTargetColor;
    protected int startCircleColor;
    protected int endCircleColor;

    protected float currentZoomLevel;
    protected float zoomLevel;
    protected float lastZoom;
    protected float previousZoom;
    protected float lastIntZoom;
    protected float lastPinchZoom = -1f;
    protected float lastRippleZoom;
    protected float animationStartZoom;
    protected int zoomPaddingState;
    protected int lastZoomPadding;
    protected long lastGeocodeTime;
    protected long geocodeStartTime;

    protected boolean canGeocodeFromMapPosition = true;
    protected boolean canGeocodeFromCurrentPosition = true;
    protected boolean shouldUseGeocoding = true;
    protected boolean shouldUseCoordinatesCorrection;
    protected boolean touchedByUser;
    private boolean orderStateChanged;
    private String refreshedOrderState;
    protected boolean touchableMapLayer;
    protected boolean needCheckAllPointVisible;
    protected boolean needToMoveCamera = true;
    protected boolean needToUpdateCrews = true;
    protected boolean needToAnimateAfterGeocoding = true;
    protected boolean mapVisible = true;
    protected boolean updatesPaused;

    protected boolean animationAllowed = true;
    protected boolean createOrderAnimationEnabled = true;
    protected boolean cameraAnimating;
    protected boolean animatingCamera;
    protected boolean canMoveCamera = true;
    protected boolean cameraMoveAllowed = true;
    protected boolean boundsFitted;
    protected boolean routeFitReady = true;
    protected boolean gesturesAllowed = true;
    protected boolean gesturesBlocked;
    protected boolean gestureFocusNeeded = true;
    protected boolean scrollEnabled = true;
    protected boolean touchLocked;
    protected boolean userInteracting;
    protected boolean skipGeocode;
    protected boolean pinModeEnabled;
    protected boolean pinUpdatePending;
    protected boolean rippleShown;
    protected boolean smallZoomFlag;
    protected boolean needTrackRebuild;
    protected boolean needOrderTrackRebuild;
    protected boolean trackRedrawNeeded;
    protected boolean orderTrackEnabled = true;

    private int pinTopMargin;
    private boolean followEnabled;
    private AddressFocus addressFocus;
    private CrewSortMode listTab;
    private UpdatedOrder updatedOrder;
    private View hintView;
    private AddressCreatedListener favoriteEditListener;
    private MapGeoPosition userLocation;

    public MapViewBase(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        standardMapPadding = (int) (STANDARD_MAP_PADDING * density);
        longMapPadding = (int) (LONG_MAP_PADDING * density);
        // The departure circle is the accent colour, faint at first and fading out.
        int accent = ContextCompat.getColor(context, R.color.accent);
        circleFillColor = ColorUtils.setAlphaComponent(accent, 45);
        circleTargetColor = ColorUtils.setAlphaComponent(accent, 0);
        startCircleColor = circleFillColor;
        endCircleColor = circleTargetColor;
    }

    // region the provider's drawing

    protected abstract boolean isMapReady();

    protected abstract void drawMarkers(List<MapMarkerDescriptor> markers, boolean useAlpha);

    protected abstract void drawRoute(MapGeoPosition position, List<MapGeoPosition> points);

    protected abstract void drawRouteToPosition(MapGeoPosition position, MapGeoPosition[] points);

    protected abstract void onPositionDrawn(MapGeoPosition position);

    public abstract MapGeoPosition getCurrentPosition();

    protected abstract MapGeoPosition getPinPosition();

    protected abstract LatLng getMapCurrentPoint();

    public abstract float getCurrentZoom();

    public abstract void setZoom(float zoom);

    public abstract void clearMap(boolean clearMarkers);

    public abstract void moveCamera(MapGeoPosition position, boolean animated);

    public abstract void animateCamera(MapGeoPosition position, boolean animated);

    public abstract MapGeoPosition screenToGeoPosition(double x, double y);

    /** Shows the pulsing circle at the order's departure while crews are searched for. */
    public abstract void addDepartureCircle();

    protected void clearDepartureCircle() {
    }

    /** Tints the whole map, as while a panel covers it. */
    protected abstract void setOverlayVisible(boolean visible);

    /** Stops a running camera move, as when the user takes the map. */
    public void stopCameraAnimation() {
    }

    /** Ends the slow zoom-out of the search screen. */
    public void finishZoomAnimation() {
    }

    protected void onMapPaused() {
    }

    /** Zooms in on the pin as far as the map goes. */
    public void onPinMoved() {
    }

    // endregion

    // region lifecycle

    /** Called once the view is configured; the provider builds its map, then calls super. */
    public void initMapState() {
        compositeDisposable.add(markerClickSubject.subscribe(marker -> {
            if (listener != null) listener.onMarkerClick(marker);
        }));
        subscribeGeocoding();
        refresh();
    }

    /**
     * Hands each place the pin comes to rest on (while geocoding is allowed) to the listener, and
     * on the favourite-address screen to its address editor; on the main map the order's address
     * that the pin sets gets the address the geocoder finds there. A second call replaces the
     * first subscriptions.
     */
    public void subscribeGeocoding() {
        if (geocodeDisposable != null) geocodeDisposable.dispose();
        Disposable handOn = geocodeSubject.subscribe(position -> {
            if (listener != null && shouldUseGeocoding) listener.onPositionChanged(position);
            if (displayType == DisplayType.FAVORITE_ADDRESS && favoriteEditListener != null) {
                AddressBeforeCreating address = new AddressBeforeCreating();
                address.setLatitude(position.getLatitude());
                address.setLongitude(position.getLongitude());
                favoriteEditListener.onAddressCreated(address);
            }
        });
        Disposable lookUp = geocodeSubject.filter(position -> shouldUseGeocoding && addressFocus != null
                        && displayType == DisplayType.MAIN && OrderProvider.getInstance().getUncreatedOrder() != null
                        && (touchedByUser || isFocusedAddressMissing()))
                .switchMapSingle(position -> settings.AppSettings.getInstance().findAddresses(
                        new GeoPosition(position.getLatitude(), position.getLongitude()))
                        .subscribeOn(Schedulers.io()).onErrorReturnItem(new ArrayList<>()))
                .filter(found -> !found.isEmpty())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(found -> {
                    AddressBeforeCreating address = new AddressBeforeCreating(found.get(0));
                    if (addressFocus == AddressFocus.DEPARTURE) {
                        OrderProvider.getInstance().setDepartureAddressWithDetails(address);
                    } else if (addressFocus == AddressFocus.ARRIVAL) {
                        OrderProvider.getInstance().getUncreatedOrder().setDestinationAddress(address);
                    }
                    if (listener != null) listener.refreshMenu();
                }, Logger2.getInstance()::logException);
        geocodeDisposable = new CompositeDisposable(handOn, lookUp);
        compositeDisposable.add(geocodeDisposable);
    }

    /** The pin sets the focused address while it has none; else only as the user moves the map, not as a route is fitted. */
    private boolean isFocusedAddressMissing() {
        if (addressFocus == AddressFocus.ARRIVAL) return OrderProvider.getInstance().isDestinationMissing();
        AddressBeforeCreating departure = OrderProvider.getInstance().getDepartureAddress();
        return departure == null || departure.isEmptyAddress();
    }

    /** Crews, routes and markers stop being redrawn until resumeUpdates, as while the screen is hidden. */
    public void pauseUpdates() {
        updatesPaused = true;
    }

    public void resumeUpdates() {
        updatesPaused = false;
        refresh();
    }

    public void setMapReady() {
        initMapState();
    }

    public void onMapReady() {
    }

    public void onResume() {
        updatesPaused = false;
        refresh();
    }

    public void onPause() {
        updatesPaused = true;
        animationDisposable.clear();
        disposeAll(trackDisposable, orderTrackDisposable, orderRouteDisposable, animatedRouteDisposable,
                zoomDisposable, zoomToDefaultDisposable, cameraZoomDisposable);
        if (handler != null && runnable != null) handler.removeCallbacks(runnable);
        finishZoomAnimation();
        onMapPaused();
    }

    public void onStart() {
        onResume();
    }

    public void onDestroy() {
        release();
    }

    public void release() {
        onPause();
        compositeDisposable.clear();
        clearMap(true);
    }

    private static void disposeAll(Disposable... disposables) {
        for (Disposable disposable : disposables) {
            if (disposable != null && !disposable.isDisposed()) disposable.dispose();
        }
    }

    // endregion

    // region settings

    public void setListener(MapViewListener listener) {
        this.listener = listener;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public MapLayer getMarkersDisplayingType() {
        return markersDisplayingType;
    }

    public void setMarkersDisplayingType(MapLayer markersDisplayingType) {
        if (this.markersDisplayingType == markersDisplayingType) return;
        this.markersDisplayingType = markersDisplayingType;
        refresh();
    }

    public void setMapInitialPosition(MapGeoPosition position) {
        this.mapInitialPosition = position;
    }

    public void setCanGeocodeFromMapPosition(boolean can) {
        this.canGeocodeFromMapPosition = can;
    }

    public void setCanGeocodeFromCurrentPosition(boolean can) {
        this.canGeocodeFromCurrentPosition = can;
    }

    public void setShouldUseGeocoding(boolean use) {
        this.shouldUseGeocoding = use;
    }

    public void setShouldUseCoordinatesCorrection(boolean use) {
        this.shouldUseCoordinatesCorrection = use;
        this.pinModeEnabled = use;
    }

    public void setNeedToAnimateAfterGeocoding(boolean need) {
        this.needToAnimateAfterGeocoding = need;
    }

    public void setNeedToMoveCamera(boolean need) {
        this.needToMoveCamera = need;
    }

    public void setNeedToUpdateCrews(boolean need) {
        this.needToUpdateCrews = need;
    }

    public void setNeedCheckAllPointVisible(boolean need) {
        this.needCheckAllPointVisible = need;
    }

    public int getBottomPadding() {
        return bottomPadding;
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
        this.mapBottomPadding = bottomPadding;
    }

    public void setPinTopMargin(int pinTopMargin) {
        this.pinTopMargin = pinTopMargin;
        this.pinOffset = pinTopMargin;
    }

    public void setFavoriteEditListener(AddressCreatedListener listener) {
        this.favoriteEditListener = listener;
        this.displayType = DisplayType.FAVORITE_ADDRESS;
    }

    public void setMapVisible(boolean visible) {
        this.mapVisible = visible;
        setOverlayVisible(!visible);
    }

    public void setUserInteracted(boolean interacted) {
        this.touchedByUser = interacted;
    }

    public void setTouchedByUser(boolean touched) {
        this.touchedByUser = touched;
    }

    protected boolean isTouchedByUser() {
        return touchedByUser;
    }

    protected boolean isNotUserInteracted() {
        return !touchedByUser;
    }

    protected boolean isCanGeocode() {
        return shouldUseGeocoding && canGeocodeFromMapPosition;
    }

    public void enableGeocoding() {
        canGeocodeFromMapPosition = true;
        canGeocodeFromCurrentPosition = true;
    }

    // endregion

    // region refresh

    /** Redraws markers and routes for the current layer. */
    public void refresh() {
        if (!isMapReady() || updatesPaused) return;
        onRefresh();
    }

    public void update() {
        refresh();
    }

    /**
     * Gathers what the layer shows (crews, the ordered crew, road events, the order's routes or,
     * before the order, the preliminary one, the chosen bus route) and hands it to the provider;
     * it keeps what is unchanged.
     */
    protected void onRefresh() {
        List<MapMarkerDescriptor> markers = new ArrayList<>();
        if (showsCrews() && needToUpdateCrews) {
            markers.addAll(CrewMarkerFactory.createCrewMarkers(crewsOfTab(CrewsManager.getInstance().getFilteredCrews())));
        }
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        String state = order != null ? order.getState() : null;
        orderStateChanged = !java.util.Objects.equals(state, refreshedOrderState);
        refreshedOrderState = state;
        if (order != null && order.getCrew() != null && isOrderedCrewMode()) {
            markers.add(CrewMarkerFactory.createOrderCrewMarker(order.getCrew(), true));
        }
        if (RoadEventsManager.getInstance().isCacheValid()) {
            markers.addAll(CrewMarkerFactory.createRoadEventMarkers(RoadEventsManager.getInstance().getCachedTypes()));
        }
        MapGeoPosition[] track = order != null ? OrderProvider.getInstance().getActiveOrderTrack()
                : OrderProvider.getInstance().getTrackFromPreliminary();
        addRoute(markers, track, null, -104, 0);
        if (order != null) {
            addRoute(markers, order.getRouteToSourceAddress(), null, -107, 0);
            addRoute(markers, order.getRouteToReleasePoint(false), null, -106, 0);
        }
        Route busRoute = RouteManager.getInstance().getSelectedRoute();
        if (markersDisplayingType == MapLayer.STOPS_BUSES_ADDRESSES && busRoute != null) {
            addRoute(markers, busRoute.getCoordinates(), busRoute.getColor(), -109, busRoute.getId());
        }
        drawMarkers(markers, false);
        if (needCheckAllPointVisible && track != null && track.length > 1) {
            drawRouteToPosition(track[0], track);
        }
        if (markersDisplayingType == MapLayer.RIPPLE_ANIMATION) {
            if (!rippleShown) addDepartureCircle();
            rippleShown = true;
        } else if (rippleShown) {
            clearDepartureCircle();
            rippleShown = false;
        }
    }

    /** The favourites tab of the crews list shows only favourite crews on the map. */
    private List<Object> crewsOfTab(List<?> crews) {
        List<Object> shown = new ArrayList<>();
        for (Object crew : crews) {
            if (listTab != CrewSortMode.FAVOURITE || ((CrewInfo) crew).isFavorite()) shown.add(crew);
        }
        return shown;
    }

    public void setSelectedListTab(CrewSortMode tab) {
        listTab = tab;
    }

    /** The order being edited on the tracking screen, whose addresses the pin then moves to. */
    public void setUpdatedOrderWorkCopy(UpdatedOrder order) {
        updatedOrder = order;
    }

    /** Back to the start: the first place the map was given, at the default zoom. */
    public void resetCamera() {
        onCameraMoved(mapInitialPosition != null ? mapInitialPosition : MapSettings.getInstance().getPosition());
    }

    /** False once the settings name another map provider than this view's. */
    public boolean isMapTypeSelected() {
        return mapType == MapSettings.getInstance().getProvider();
    }

    private static void addRoute(List<MapMarkerDescriptor> markers, MapGeoPosition[] path, String color, int type, long routeId) {
        if (path == null || path.length < 2) return;
        RouteMarker route = new RouteMarker(path, color, type);
        route.setRouteId(routeId);
        markers.add(route);
    }

    public void onCameraMoved(MapGeoPosition position) {
        if (position != null && needToMoveCamera) moveCamera(position, true);
    }

    protected void onCameraIdle() {
        if (listener != null) listener.onCameraIdle();
    }

    protected void notifyZoomChanged() {
        previousZoom = getCurrentZoom();
        if (listener != null) listener.onZoomChanged();
    }

    /** Shows the device location: the camera moves there unless the user has moved the map. */
    public void showLocationMarkers(Location location) {
        if (location == null) return;
        userLocation = new MapGeoPosition(location.getLatitude(), location.getLongitude());
        if (!touchedByUser && canGeocodeFromCurrentPosition) moveCamera(userLocation, true);
        if (listener != null) listener.onLocationReceived();
    }

    // endregion

    // region marker rules

    /**
     * The active order's state changed at this refresh (an order sent, or moved on): the route drawn
     * before it goes (the Kotlin map's isOrderStateChanged). The main screen's preliminary route stays.
     */
    protected boolean shouldShowMarkers() {
        return orderStateChanged;
    }

    /** The layer shows the crews around the pin. */
    protected boolean showsCrews() {
        return markersDisplayingType == MapLayer.MAIN_SCREEN_CREWS
                || markersDisplayingType == MapLayer.PRE_SCREEN_CREWS
                || markersDisplayingType == MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                || markersDisplayingType == MapLayer.RIPPLE_ANIMATION;
    }

    protected boolean isOrderActive() {
        return OrderProvider.getInstance().hasActiveOrder();
    }

    /** The active order has its crew. */
    protected boolean isCrewAssigned() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        return order != null && order.isCrewAssigned();
    }

    protected boolean isCrewArrived() {
        return OrderProvider.getInstance().isCrewReachedDeparturePoint();
    }

    /** The client is in the car. */
    protected boolean isCrewOnRoute() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        return order != null && CreatedOrder.ORDER_STATE_CLIENT_INSIDE.equals(order.getState());
    }

    protected boolean isOrderedCrewMode() {
        return markersDisplayingType == MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                || markersDisplayingType == MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                || markersDisplayingType == MapLayer.DRIVER_LOCATION
                || markersDisplayingType == MapLayer.CHAT;
    }

    protected boolean isBusSelected() {
        return CrewTypesCache.getInstance().isBusesSelected();
    }

    /** The address pins (departure, stops, destination) stand on their point rather than around it. */
    protected boolean isSpecialMarker(MapMarkerDescriptor marker) {
        Integer type = marker != null ? marker.getMarkerType() : null;
        return type != null && (type == -100 || type == -101 || type == -103);
    }

    /** A highlighted crew gets the selection ring. */
    protected boolean isMarkerSelectable(MapMarkerDescriptor marker) {
        return marker != null && marker.getMarkerType() != null && marker.getMarkerType() > 0 && marker.isHighlighted();
    }

    protected boolean isAssignedCrewMarker(MapMarkerDescriptor marker) {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        CrewInfo crew = order != null ? order.getCrew() : null;
        return crew != null && marker != null && marker.getMarkerType() != null && marker.getMarkerType() == crew.getId();
    }

    /** Crews of the chosen tariff are the filtered ones; the others are shown dimmed. */
    protected boolean isTypeVisible(Integer crewId) {
        if (crewId == null) return true;
        for (Object item : CrewsManager.getInstance().getFilteredCrews()) {
            if (((CrewInfo) item).getId() == crewId) return true;
        }
        return false;
    }

    protected Integer getMarkerTagId(MapMarkerDescriptor marker) {
        return marker != null ? marker.getIndex() : null;
    }

    /** The same kind of marker at the same place, to five decimals (about a metre). */
    protected boolean isSameMarker(MapMarkerDescriptor a, MapMarkerDescriptor b) {
        if (a == null || b == null) return false;
        if (!java.util.Objects.equals(a.getMarkerType(), b.getMarkerType())) return false;
        LatLng p = a.getPosition();
        LatLng q = b.getPosition();
        if (p == null || q == null) return p == q;
        return Math.round(p.latitude * 1e5) == Math.round(q.latitude * 1e5)
                && Math.round(p.longitude * 1e5) == Math.round(q.longitude * 1e5);
    }

    protected boolean containsMarker(List<MapMarkerDescriptor> markers, MapMarkerDescriptor marker) {
        if (markers == null) return false;
        for (MapMarkerDescriptor item : markers) {
            if (isSameMarker(item, marker)) return true;
        }
        return false;
    }

    protected MapMarkerDescriptor findMarkerById(Integer id, List<MapMarkerDescriptor> markers) {
        if (id == null || markers == null) return null;
        for (MapMarkerDescriptor item : markers) {
            if (item != null && id.equals(item.getMarkerType())) return item;
        }
        return null;
    }

    protected Bitmap getSelectionBitmap() {
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_selected_crew_background);
        if (drawable == null) return null;
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** While crews are searched for an order with no destination, the camera keeps slowly widening. */
    protected boolean isRippleWithSingleAddress() {
        return markersDisplayingType == MapLayer.RIPPLE_ANIMATION && !OrderProvider.getInstance().hasMultipleAddresses();
    }

    protected boolean isInTimeRange(Date start, Date end) {
        Date now = new Date();
        return (start == null || !now.before(start)) && (end == null || !now.after(end));
    }

    /** The marker's layout with its icons; selected when it is to stand out. */
    protected MarkerWithCustomView createMarkerView(MapMarkerDescriptor marker, boolean highlighted) {
        MarkerWithCustomView view = new MarkerWithCustomView(getContext());
        view.setRootViewLayoutResource(marker.getLayoutId());
        view.inflateCustomView();
        view.setImageViewDrawable(marker.getIcons());
        view.setupViews();
        view.setSelected(highlighted);
        return view;
    }

    protected Bitmap createMarkerBitmap(MapMarkerDescriptor marker, boolean highlighted) {
        return toBitmap(createMarkerView(marker, highlighted));
    }

    /** The crew's icon for the marker, turned to the heading. */
    protected Bitmap createMarkerBitmap(int iconId, float rotation, MapMarkerDescriptor marker) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), marker.getCrewIconId(iconId));
        if (drawable == null) return null;
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.rotate(rotation, width / 2f, height / 2f);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    static Bitmap toBitmap(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // endregion

    // region routes

    /** The route's evenly spaced points, once setBalancedTrack has made them. */
    protected MapGeoPosition[] getTrackPositions(RouteMarker route) {
        return route != null ? route.getSegments() : null;
    }

    /** Spreads the route's points evenly along it, one per original point, for a steady animation. */
    protected void setBalancedTrack(RouteMarker route) {
        if (route != null) route.setSegments(balance(route.getPath(), route.getPath() != null ? route.getPath().length : 0));
    }

    /** The order's track gets twice the points, so its longer animation stays smooth. */
    protected void setBalancedOrderTrack(RouteMarker route) {
        if (route != null) route.setSegments(balance(route.getPath(), route.getPath() != null ? route.getPath().length * 2 : 0));
    }

    static MapGeoPosition[] balance(MapGeoPosition[] path, int count) {
        if (path == null || path.length < 2 || count < 2) return path;
        double[] along = new double[path.length];
        float[] result = new float[1];
        for (int i = 1; i < path.length; i++) {
            Location.distanceBetween(path[i - 1].getLatitude(), path[i - 1].getLongitude(),
                    path[i].getLatitude(), path[i].getLongitude(), result);
            along[i] = along[i - 1] + result[0];
        }
        double total = along[path.length - 1];
        if (total <= 0) return path;
        MapGeoPosition[] balanced = new MapGeoPosition[count];
        int segment = 1;
        for (int k = 0; k < count; k++) {
            double target = total * k / (count - 1);
            while (segment < path.length - 1 && along[segment] < target) segment++;
            double length = along[segment] - along[segment - 1];
            double t = length > 0 ? (target - along[segment - 1]) / length : 0;
            MapGeoPosition a = path[segment - 1];
            MapGeoPosition b = path[segment];
            balanced[k] = new MapGeoPosition(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * t,
                    a.getLongitude() + (b.getLongitude() - a.getLongitude()) * t);
        }
        return balanced;
    }

    protected MapGeoPosition[] getRoutePositionsOrNull(RouteMarker route) {
        MapGeoPosition[] path = getTrackPositions(route);
        return path != null && path.length > 1 ? path : null;
    }

    /** A route is drawn on the order screens and, before the order is sent, on the main screen (the preliminary one). */
    protected boolean isRouteDrawable() {
        return isOrderActive() || markersDisplayingType == MapLayer.MAIN_SCREEN_CREWS
                || markersDisplayingType == MapLayer.PRE_SCREEN_CREWS || markersDisplayingType == MapLayer.ORDERS_HISTORY
                || markersDisplayingType == MapLayer.ORDERS_HISTORY_DETAIL;
    }

    /** Pause between animation frames so that a route of any length takes about 2 seconds. */
    protected long calculateZoomPadding(int pointsCount, boolean fast) {
        long total = fast ? 1000L : 2000L;
        return Math.max(16L, total / Math.max(1, pointsCount));
    }

    protected long computeAnimationSpeedDelay(int pointsCount, boolean fast) {
        return calculateZoomPadding(pointsCount, fast);
    }

    /** The faint line under an animated track. */
    protected int getAnimTrackBackgroundColor() {
        return ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(), R.color.route_color), 80);
    }

    // endregion

    // region pin and touches

    /** Which of the order's addresses the pin sets when the map is moved; null for none. */
    public void setAddressTypeToSelectByMoving(AddressFocus focus) {
        addressFocus = focus;
    }

    public AddressFocus getAddressTypeToSelectByMoving() {
        return addressFocus;
    }

    /** Brings the camera to the order's departure or destination, if it has a place. */
    public void moveToAddressType(AddressFocus focus) {
        if (markersDisplayingType == MapLayer.ORDER_EDIT && updatedOrder != null && focus != null) {
            List<AddressAfterCreating> addresses = updatedOrder.getAddresses();
            AddressAfterCreating address = focus == AddressFocus.ARRIVAL && addresses != null && !addresses.isEmpty()
                    ? addresses.get(addresses.size() - 1) : updatedOrder.getDeparture();
            if (address != null && address.withCoordinates()) {
                moveCamera(new MapGeoPosition(address.getLatitude(), address.getLongitude()), true);
            }
            return;
        }
        UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
        if (order == null || focus == null) return;
        AddressBeforeCreating address = focus == AddressFocus.ARRIVAL ? order.getDestinationAddress() : order.getDepartureAddress();
        if (address != null && address.withCoordinates()) {
            moveCamera(new MapGeoPosition(address.getLatitude(), address.getLongitude()), true);
        }
    }

    public void setFollowEnabled(boolean followEnabled) {
        this.followEnabled = followEnabled;
    }

    /** The ordered crew moved on the map; the camera follows it when asked to. */
    protected void setPinPosition(double latitude, double longitude) {
        if (followEnabled && !touchedByUser) moveCamera(new MapGeoPosition(latitude, longitude), false);
    }

    /** The place under the pin, or null when no pin is shown. */
    protected LatLng getCenterLatLng(boolean underPin) {
        if (!pinModeEnabled) return null;
        MapGeoPosition position = underPin ? getPinPosition() : getCurrentPosition();
        return position != null ? position.getLatLng() : null;
    }

    /** An address without coordinates is put at the city's centre. */
    protected void setCityCenterAddress(AddressAfterCreating address) {
        MapGeoPosition center = MapSettings.getInstance().getPosition();
        address.setLatitude(center.getLatitude());
        address.setLongitude(center.getLongitude());
    }

    /** A pinch or double tap ended. */
    protected void onGestureFinished() {
        notifyZoomChanged();
    }

    /**
     * Which way to zoom so the route's extent in pixels fits: 1 out when it exceeds the loose box,
     * -1 in when it is within the tight one, 0 when it lies between.
     */
    protected int compareBounds(double looseHeight, double tightHeight, double looseWidth, double tightWidth,
                                double routeHeight, double routeWidth) {
        if (routeHeight > looseHeight || routeWidth > looseWidth) return 1;
        if (routeHeight < tightHeight && routeWidth < tightWidth) return -1;
        return 0;
    }

    /** The pin's foot from the map's top: where a screen sets none (the main screen's), the map's middle. */
    protected int getPinViewTopMarginPx() {
        return pinTopMargin != 0 ? pinTopMargin : getHeight() / 2;
    }

    /** The point between the first two fingers of the last touch, or its only finger. */
    protected Point getTouchEventMiddlePoint() {
        MotionEvent ev = lastTouchEvent;
        if (ev == null) return null;
        if (ev.getPointerCount() < 2) return new Point((int) ev.getX(), (int) ev.getY());
        return new Point((int) ((ev.getX(0) + ev.getX(1)) / 2), (int) ((ev.getY(0) + ev.getY(1)) / 2));
    }

    /** The user counts as busy with the map until it has been left alone for five seconds. */
    protected void resetIdleTimer() {
        handler.removeCallbacks(idleRunnable);
        handler.postDelayed(idleRunnable, 5000L);
    }

    private final Runnable idleRunnable = () -> userInteracting = false;

    /** Zoomed back out of the ripple: the departure circle is shown again on the next refresh. */
    protected void resetRippleState() {
        if (rippleShown) clearDepartureCircle();
        rippleShown = false;
    }

    /** An animated zoom ended: the camera may be moved again. */
    protected void onZoomAnimationEnd() {
        canMoveCamera = true;
    }

    protected void updateZoomControls() {
        currentZoomLevel = getCurrentZoom();
    }

    /** On the first launch a line over the map says how to choose the place. */
    public void showFirstLaunchHint() {
        if (hintView != null) return;
        TextView hint = new TextView(getContext());
        hint.setText(R.string.map_first_launch_hint);
        hint.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.accent));
        hint.setTextColor(ContextCompat.getColor(getContext(), R.color.accent_button_text_color));
        int padding = standardMapPadding / 4;
        hint.setPadding(padding, padding, padding, padding);
        addView(hint, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL));
        hintView = hint;
    }

    /** The hint goes as soon as the user works the map. */
    protected void hideHints() {
        if (hintView != null) {
            removeView(hintView);
            hintView = null;
        }
    }

    /** The client's data is loaded again, so the compare link of the promotion becomes known. */
    protected void requestCompareLink() {
        compositeDisposable.add(Completable.fromAction(() -> ClientInfoManager.getInstance().refreshClient())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, Logger2.getInstance()::logException));
    }

    /** Whether every point lies in the part of the map that the bottom panel leaves visible. */
    protected boolean isRouteVisibleInBounds(MapGeoPosition[] points) {
        if (points == null || !isMapReady()) return false;
        MapGeoPosition topLeft = screenToGeoPosition(0, 0);
        MapGeoPosition bottomRight = screenToGeoPosition(getWidth(), Math.max(0, getHeight() - bottomPadding));
        if (topLeft == null || bottomRight == null) return false;
        double north = Math.max(topLeft.getLatitude(), bottomRight.getLatitude());
        double south = Math.min(topLeft.getLatitude(), bottomRight.getLatitude());
        double west = Math.min(topLeft.getLongitude(), bottomRight.getLongitude());
        double east = Math.max(topLeft.getLongitude(), bottomRight.getLongitude());
        for (MapGeoPosition point : points) {
            if (point == null || !point.withCoordinates()) continue;
            if (point.getLatitude() > north || point.getLatitude() < south
                    || point.getLongitude() < west || point.getLongitude() > east) return false;
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        lastTouchEvent = MotionEvent.obtain(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            stopCameraAnimation();
            finishZoomAnimation();
            hideHints();
            if (listener != null) listener.onMapTouched();
        }
        return super.dispatchTouchEvent(event);
    }

    // endregion
}
