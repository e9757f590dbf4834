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

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.crews.CrewsManager;
import app.location.MapSettings;
import app.map.marker.CrewMarkerFactory;
import app.map.model.MapLayer;
import app.map.model.MapMarkerDescriptor;
import app.map.model.RouteMarker;
import app.order.OrderProvider;
import app.tracking.CrewTypesCache;
import favorite.address.AddressCreatedListener;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import ru.zenrenix.taxophone.R;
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
    protected Disposable orderTrackDisposable;
    protected Disposable orderRouteDisposable;
    protected Disposable animatedRouteDisposable;
    protected Disposable zoomDisposable;
    protected Disposable zoomToDefaultDisposable;
    protected Disposable cameraZoomDisposable;

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected Runnable runnable;
    protected android.view.GestureDetector gestureDetector;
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
    protected float lastIntZoom;
    protected float lastPinchZoom = -1f;
    protected float lastRippleZoom;
    protected float animationStartZoom;
    protected float zoomPaddingState;
    protected float lastZoomPadding;
    protected long lastGeocodeTime;
    protected long geocodeStartTime;

    protected boolean canGeocodeFromMapPosition = true;
    protected boolean canGeocodeFromCurrentPosition = true;
    protected boolean shouldUseGeocoding = true;
    protected boolean shouldUseCoordinatesCorrection;
    protected boolean touchedByUser;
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
    protected boolean pinAdjustEnabled;
    protected boolean pinUpdatePending;
    protected boolean rippleShown;
    protected boolean smallZoomFlag;
    protected boolean needTrackRebuild;
    protected boolean needOrderTrackRebuild;
    protected boolean trackRedrawNeeded;
    protected boolean orderTrackEnabled = true;

    private int pinTopMargin;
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

    /** The pin came to rest on a new place. */
    public void onPinMoved() {
    }

    // endregion

    // region lifecycle

    /** Called once the view is configured; the provider builds its map, then calls super. */
    public void initMapState() {
        compositeDisposable.add(markerClickSubject.subscribe(marker -> {
            if (listener != null) listener.onMarkerClick(marker);
        }));
        compositeDisposable.add(geocodeSubject.subscribe(position -> {
            if (listener != null) listener.onPositionChanged(position);
        }));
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

    protected void onRefresh() {
        List<MapMarkerDescriptor> markers = new ArrayList<>();
        if (shouldShowMarkers() && needToUpdateCrews) {
            markers.addAll(CrewMarkerFactory.createCrewMarkers(CrewsManager.getInstance().getFilteredCrews()));
        }
        drawMarkers(markers, markersDisplayingType == MapLayer.PRE_SCREEN_CREWS);
        if (markersDisplayingType == MapLayer.RIPPLE_ANIMATION) {
            if (!rippleShown) addDepartureCircle();
            rippleShown = true;
        } else if (rippleShown) {
            clearDepartureCircle();
            rippleShown = false;
        }
        MapGeoPosition[] track = OrderProvider.getInstance().getActiveOrderTrack();
        if (track != null && track.length > 0) {
            drawRouteToPosition(track[0], track);
        }
    }

    public void onCameraMoved(MapGeoPosition position) {
        if (position != null && needToMoveCamera) moveCamera(position, true);
    }

    protected void onCameraIdle() {
        if (listener != null) listener.onCameraIdle();
    }

    protected void notifyZoomChanged() {
        if (listener != null) listener.onZoomChanged();
    }

    /** Shows the device location: the camera moves there unless the user has moved the map. */
    public void showLocationMarkers(Location location) {
        if (location == null) return;
        userLocation = new MapGeoPosition(location.getLatitude(), location.getLongitude());
        if (!touchedByUser && canGeocodeFromCurrentPosition) moveCamera(userLocation, true);
        if (listener != null) listener.onLocationReceived();
    }

    public MapGeoPosition toGeoPosition(float x, float y) {
        return screenToGeoPosition(x, y);
    }

    // endregion

    // region marker rules

    protected boolean shouldShowMarkers() {
        return markersDisplayingType == MapLayer.MAIN_SCREEN_CREWS
                || markersDisplayingType == MapLayer.PRE_SCREEN_CREWS
                || markersDisplayingType == MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                || markersDisplayingType == MapLayer.RIPPLE_ANIMATION;
    }

    protected boolean isOrderActive() {
        return OrderProvider.getInstance().hasActiveOrder();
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

    protected boolean trimPositionsNeeded(MapGeoPosition[] path) {
        return path != null && path.length > 2;
    }

    /** A route is drawn on the order screens only. */
    protected boolean isRouteDrawable() {
        return isOrderActive() || markersDisplayingType == MapLayer.ORDERS_HISTORY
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

    protected int getPinViewTopMarginPx() {
        return pinTopMargin;
    }

    /** The point between the first two fingers of the last touch, or its only finger. */
    protected Point getTouchEventMiddlePoint() {
        MotionEvent ev = lastTouchEvent;
        if (ev == null) return null;
        if (ev.getPointerCount() < 2) return new Point((int) ev.getX(), (int) ev.getY());
        return new Point((int) ((ev.getX(0) + ev.getX(1)) / 2), (int) ((ev.getY(0) + ev.getY(1)) / 2));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        lastTouchEvent = MotionEvent.obtain(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            stopCameraAnimation();
            finishZoomAnimation();
            if (listener != null) listener.onMapTouched();
        }
        return super.dispatchTouchEvent(event);
    }

    // endregion
}
