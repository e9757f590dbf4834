package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import alerts.InfoDialog;

import auth.AuthManager;

import cities.CityManager;

import clientinfo.ClientInfoManager;

import app.crews.CrewsManager;

import app.tracking.CrewTypesCache;

import dialogs.AddressSelectListener;
import dialogs.OrderListener;
import dialogs.RoadEventDialog;
import dialogs.SuggestView;

import g8.o_2;
import g8.v_2;

import app.format.CollectionUtils;
import app.format.NumberUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import location.CityResolver;

import app.logging.Logger2;

import app.map.model.AddressFocus;
import app.map.model.MapLayer;
import app.map.model.MapMarkerDescriptor;
import app.map.model.OrderScreen;
import app.map.model.OrderStep;

import app.location.MapSettings;

import news.NewsManager;

import orderchecks.OrderChecker;

import app.order.OrderProvider;

import app.promotion.PromotionFacade;

import app.crew.RoadEventsManager;

import routetransport.RouteManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderState;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import screens.BaseView;

import settings.AppSettings;

import app.transport.special.JaldaToService;

public class MainActivity extends OrderChecksActivity
        implements MainMenuView.MainMenuActions, MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener,
        AddressSelectListener.Listener, BaseView, SuggestView.Listener,
        OrderListener.Listener, CrewTypesSwitch.SwitchListener {

    /**
     * Kept static, so it outlives this activity instance and is shared by every MainActivity;
     * applyRouteInfo overwrites it whenever a route suggestion is accepted.
     */
    private static RouteInfo lastRouteInfo;
    private View companyNewsIcon;
    private View loadingOverlay;
    private ProgressBar progressBar;
    private MapViewBase mapView;
    private TextView loadingTitle;
    private TextView loadingMessage;
    MainMenuView mainMenu;
    private CrewTypesSwitch crewTypesSwitch;
    private TextView requirementsCountText;
    private View availableCrewsButton;
    private TextView availableCrewsCountText;
    private boolean errorDialogShown2;
    private ConstraintLayout bottomLayout;
    private PinView pinView;
    private Button actionButton;
    private j8.b_2 heightSubscription;
    private SuggestView crewSelectDialog;
    private ImageView arrowImage;
    private Runnable mainRunnable;
    private boolean backPressed;
    private Handler longPressHandler;
    private Runnable longPressRunnable;
    private Runnable deferredPaymentAction;
    private Runnable pendingRunnable;
    private boolean pendingGeocode;
    private j8.b_2 autoOrderDisposable;
    private CityInfo pendingCity;
    private final j8.a_2 disposables = new j8.a_2();

    private void showRoadEventDialog(MapMarkerDescriptor marker) {
        // A road event id of -1 means the marker carries no road event, so no dialog is opened for
        // it.
        if (marker != null && marker.getRoadEventId() != -1L) {
            List list = RoadEventsManager.getInstance().getRoadEvents();
            if (!list.isEmpty()) {
                // Every matching event opens its own dialog under the same tag; the loop does not
                // stop at the first match.
                for (RoadEvent event : (List<RoadEvent>) list) {
                    if (event != null && event.getId() == marker.getRoadEventId()) {
                        RoadEventDialog dialog = new RoadEventDialog();
                        dialog.setRoadEvent(event);
                        dialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                    }
                }
            }
        }
    }

    private void resetDisplayingTypeIfNeeded() {
        MainMenuView menu = mainMenu;
        // A null displaying type is replaced only while no order is in progress, so an active
        // order screen is never reset to the empty state.
        if (menu != null && menu.getDisplayingType() == null && !isOrderInProgress()) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
        }
    }

    public static void callOnListReceived(MainActivity activity, List list) {
        activity.onListReceived(list);
    }

    private boolean hasCurrentLocation() {
        return CityResolver.getInstance().getCurrentLocation() != null;
    }

    private void updatePinVisibility() {
        ViewTransitions.animateVisibility(pinView, OrderProvider.getInstance().isMapSelectionActive(), null);
    }

    /**
     * Static bridge so that lambdas and subscribers outside this instance can reach the private
     * handleError.
     */
    private static boolean handleErrorFor(MainActivity activity, Throwable throwable) {
        return activity.handleError(throwable);
    }

    private void showMainScreen() {
        if (mapView != null) {
            OrderProvider.getInstance().prepareMainScreen();
            mapView.clearRoute();
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setMarkersDisplayingType(MapLayer.MAIN_SCREEN_CREWS);
            updateCrewMarkers();
            int addressesCount = OrderProvider.getInstance().getOrderDraft().getAddressesCount();
            boolean hasCurrentLocationAddress = OrderProvider.getInstance().hasCurrentLocationAddress();
            boolean indeterminateCostAllowed = OrderProvider.getInstance().isIndeterminateCostAllowed();
            // The indeterminate-cost state needs both the server permission and at least one
            // address, either in the draft or as the current location.
            mainMenu.setIndeterminateCostState(indeterminateCostAllowed
                    && (addressesCount >= 1 || hasCurrentLocationAddress));
            mainMenu.updateCost();
        }
        MainMenuView menu = mainMenu;
        // With the menu expanded, a lowered pin is raised first and the follow-up runs in the
        // callback; an already raised pin lets the menu collapse straight away.
        if (menu != null && menu.isExpanded()) {
            if (!pinView.isRaised()) {
                pinView.raise(true, this::onPinRaisedOnMainScreen);
            } else {
                mainMenu.collapse();
            }
        }
        if (pinView != null) {
            // Without pin time, the pin shows point style 4; with it, the pin shows the arrival
            // time instead.
            if (!MapSettings.getInstance().isPinTimeEnabled(true)) {
                pinView.setPoint(4);
            } else {
                pinView.setNeedToShowTimeInPin(true);
            }
            pinView.refresh();
        }
        refreshMapMarkers();
        ViewTransitions.animateVisibility(actionButton, false, null);
        // The pin is hidden only when map selection is inactive, so address picking on the map
        // keeps its pin.
        if (!OrderProvider.getInstance().isMapSelectionActive()) {
            ViewTransitions.animateVisibility(pinView, false, null);
        }
        if (OrderProvider.getInstance().isMapSelectionActive()) {
            ViewTransitions.animateVisibility(bottomLayout, true, this::onBottomLayoutShown);
        } else {
            // slideDown moves the panel off screen using the current bottom margin; setting
            // INVISIBLE afterwards stops it from taking touches while hidden.
            ViewTransitions.slideDown(bottomLayout, calculateBottomMargin());
            bottomLayout.setVisibility(View.INVISIBLE);
        }
        // The crews button margin is taken from the same calculation as the panel, so both stay
        // aligned.
        setAvailableCrewsMargin(calculateBottomMargin());
        updateMapControls();
        AppSettings.getInstance().setNeedsRefresh(false);
        // Available crews are not offered while special transport is enabled.
        if (canShowAvailableCrews() && !JaldaToService.getInstance().isEnabled()) {
            ViewTransitions.animateVisibility(availableCrewsButton, true, null);
        }
        // A city chosen earlier and not yet applied is handled one second later rather than during
        // the screen transition.
        if (pendingCity != null) {
            scheduleDelayedUpdate(1000L);
        }
    }

    private void applyCitySelection(CityInfo info) {
        if (info != null) {
            // The city is made current, stored and marked as chosen before applyCity runs, so
            // whatever applyCity triggers already sees the new city.
            CityManager.getInstance().setCurrentCity(info);
            CityManager.getInstance().storeCity(info);
            CityManager.getInstance().setCityChosen(true);
            CityManager.getInstance().applyCity(info);
        }
    }

    public static boolean callShouldRetryOnLoadError(MainActivity activity, Throwable throwable) {
        return shouldRetryOnLoadError(activity, throwable);
    }

    private void checkReferralCode2() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        if (info != null) {
            String referralCode = PromotionFacade.getInstance().getReferralCode();
            String refCodeFromUsers = info.getRefCodeFromUsers();
            // The cached promotion data is dropped only when the server holds no referral code for
            // the user but one is stored locally.
            if ((refCodeFromUsers == null || refCodeFromUsers.isEmpty()) && referralCode != null
                    && !referralCode.isEmpty()) {
                PromotionFacade.getInstance().clearCache();
            }
        }
    }

    private boolean isAllaLinMapSelected() {
        return MapSettings.getInstance().getMapProvider() == MapSettings.MapProvider.DOUBLE_GIS_VECTOR;
    }

    private void animatePin() {
        // Only the first branch can run, because both conditions are the same call; the
        // raise-and-hide branch is reached only if canSelectAddressByPin returns different values
        // on consecutive calls.
        if (canSelectAddressByPin()) {
            PinView view = pinView;
            if (view != null) {
                view.bounce();
            }
        } else if (canSelectAddressByPin()) {
            PinView view = pinView;
            if (view != null) {
                view.raise(false, this::updatePinVisibility);
            }
        }
    }

    private kb.a_2 retryWithDelay(g8.f_2 errors) {
        // Each upstream error is checked by callShouldRetryOrder, and a retry follows 3000 ms
        // later.
        return errors.C(error -> callShouldRetryOrder(this, (Throwable) error)).q(3000L, TimeUnit.MILLISECONDS);
    }

    private void startStatusPolling() {
        if (AuthManager.getInstance().hasToken()) {
            // The news count is sampled every 500 ms and delivered on the scheduler from
            // i8.a_2.a(); the subscription is added to disposables so it ends together with them.
            o_2 newsCount = NewsManager.getInstance().getCacheStorage().n(500L, TimeUnit.MILLISECONDS)
                    .S(i8.a_2.a());
            j8.b_2 subscription = newsCount.X(count -> callOnNewsCountChanged(this, (Integer) count),
                    Logger2.getInstance()::logError);
            disposables.c(subscription);
        } else {
            // Without an auth token no news are polled, and the news icon is removed from the
            // layout.
            companyNewsIcon.setVisibility(View.GONE);
        }
    }

    private void checkRouteTransportLoaded() {
        if (AuthManager.getInstance().hasToken()) {
            ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
            // Both checks run one after the other, so a client without route transport that also
            // has no routes or stops sees the error message twice.
            if (info == null || !info.isUseRouteTransport()) {
                hideRouteTransport();
                showMessage(R.string.route_transport_load_error);
            }
            RouteManager routeManager = RouteManager.getInstance();
            List routes = routeManager.getRoutes();
            List stops = routeManager.getStops();
            // Data counts as missing only when routes and stops are both null or empty; either
            // list alone is enough to keep route transport.
            if ((routes == null || routes.isEmpty()) && (stops == null || stops.isEmpty())) {
                hideRouteTransport();
                showMessage(R.string.route_transport_load_error);
            }
        }
    }

    private boolean isYandexMapSelected() {
        return MapSettings.getInstance().getMapProvider() == MapSettings.MapProvider.YANDEX;
    }

    private void resetPinAfterPoint() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.stopProgress();
        longPressHandler = null;
        longPressRunnable = null;
    }

    private v_2 createOrderCheck(OrderChecker checker, OrderForCreatingResponse response) {
        // Order check errors go through callRetryOrderRequest, and the check is subscribed on
        // f9.a_2.b(); the response argument is not used.
        return checker.checkOrder().x(errors -> callRetryOrderRequest(this, (g8.f_2) errors)).C(f9.a_2.b());
    }

    private void moveToCityCenter(boolean force) {
        CityInfo info = CityManager.getInstance().getCurrentCity();
        // The city circle center is preferred; the last known device position is used only when
        // the current city has no center. The force flag is ignored.
        if (info != null && info.getCityCircle() != null && info.getCityCircle().hasCenter()) {
            moveCameraTo(new MapGeoPosition(info.getCityCircle().getCenterLatitude(),
                    info.getCityCircle().getCenterLongitude()));
            return;
        }
        MapGeoPosition position = CityResolver.getInstance().getLastPosition();
        if (position != null) {
            moveCameraTo(position);
        }
    }

    private void updateRequirementsBadge() {
        GradientDrawable background = (GradientDrawable)
                ContextCompat.getDrawable(this, R.drawable.requirements_count_background);
        if (background != null) {
            background.setColor(ContextCompat.getColor(this, R.color.accent));
            requirementsCountText.setBackground(background);
            requirementsCountText.postInvalidate();
        }
    }

    public static v_2 callRegisterDevice(DeviceInfo info) {
        return registerDevice(info);
    }

    public static void callOnItemsLoaded(MainActivity activity, List list) {
        activity.onItemsLoaded(list);
    }

    /**
     * Returns true when the city differs, so the caller goes on with a full city switch; for the
     * same city the route data is reloaded here.
     */
    private boolean reloadIfSameCity(int cityId) {
        RouteManager routeManager = RouteManager.getInstance();
        boolean sameCity = cityId == routeManager.getCityId();
        if (sameCity) {
            // The shown route transport is cleared before clearData and redrawn before loadData,
            // so the map never shows stale routes during the reload.
            clearRouteTransport();
            routeManager.clearData();
            refreshRouteTransport();
            routeManager.loadData();
            hideLoadingViews();
            checkRouteTransportLoaded();
            refreshTransportControls();
            refreshCrewTypes();
        }
        return !sameCity;
    }

    private static void noOp() {
    }

    /**
     * Controls are refreshed before lowering, and pin state is reset only after the lowering
     * animation ends.
     */
    private void waitPinThenFinish() {
        if (pinView.isRaised()) {
            updateMapControls();
            pinView.lower(this::resetPinAfterPoint);
        }
    }

    private void enableCrewSelection() {
        MainMenuView menu = mainMenu;
        if (menu != null) {
            menu.setCrewSelectionEnabled(true);
        }
    }

    private void updateDepartureCity(boolean force) {
        OrderProvider.getInstance().updateDepartureAddress();
        CityInfo currentCity = CityManager.getInstance().getCurrentCity();
        AddressBeforeCreating departure = OrderProvider.getInstance().getDepartureAddress();
        // An empty departure address leaves the city and the map untouched.
        if (departure != null && !departure.isEmptyAddress()) {
            CityResolver resolver = CityResolver.getInstance();
            CityInfo departureCity = resolver.findCity(departure, true);
            if (departureCity != null) {
                onCityChanged(departureCity);
            }
            if (mapView != null) {
                // The camera is moved only when both cities are known and their geo object ids
                // differ.
                boolean cityChanged = departureCity != null && currentCity != null
                        && departureCity.getGeoObjectId() != currentCity.getGeoObjectId();
                mapView.setNeedToMoveCamera(cityChanged);
                mapView.clearRoute();
                mapView.refresh();
            }
        }
    }

    private void enterPreScreen() {
        MainMenuView menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(OrderScreen.PRE_SCREEN);
        }
        MapViewBase map = mapView;
        if (map != null) {
            AddressFocus target = AddressFocus.DEPARTURE;
            map.setAddressTypeToSelectByMoving(target);
            mapView.focusAddress(target);
        }
        PinView view = pinView;
        if (view != null) {
            // Point style 0 marks departure and 2 marks arrival, matching the focused address
            // type.
            view.setPoint(0);
        }
    }

    public static void callUpdateShortcuts(MainActivity activity, List list, ShortcutManager manager, List list1) {
        activity.updateShortcuts(list, manager, list1);
    }

    public static boolean callShouldRetryOnError(MainActivity activity, Throwable throwable) {
        return shouldRetryOnError(activity, throwable);
    }

    private void handleFirstLaunch() {
        // The hint is shown only on the launch whose count is exactly 1, and markLaunched is then
        // called.
        if (CrewsManager.getInstance().getLaunchCount() == 1) {
            MapViewBase map = mapView;
            if (map != null) {
                map.showFirstLaunchHint();
            }
            CrewsManager.getInstance().markLaunched();
            CrewTypesCache.getInstance().setFirstLaunch(true);
        }
    }

    private void resetDisplayingState() {
        MainMenuView menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainMenu.refresh();
        }
    }

    private void resetPinState() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.stopProgress();
        longPressHandler = null;
        longPressRunnable = null;
    }

    private void closeMenuPaymentOptions() {
        MainMenuView menu = mainMenu;
        if (menu != null) {
            menu.closePaymentOptions();
        }
    }

    private void togglePaymentOptions() {
        // Before pendingGeocode is set, the toggle is stored in deferredPaymentAction to be
        // retried later instead of being dropped.
        if (pendingGeocode) {
            MainMenuView menu = mainMenu;
            if (menu != null) {
                if (menu.getDisplayingType() == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                    mainMenu.closePaymentOptions();
                } else {
                    mainMenu.openStep(OrderStep.SELECTING_PAYMENT_OPTIONS);
                }
            }
        } else {
            deferredPaymentAction = this::retryTogglePaymentOptions;
        }
    }

    private void removeAddressAtMarker(MapMarkerDescriptor marker) {
        // A marker at exactly 0.0 latitude or longitude is treated as having no position, and
        // nothing is removed.
        if (marker != null && marker.getPosition() != null && marker.getPosition().latitude != 0.0
                && marker.getPosition().longitude != 0.0) {
            // Coordinates are compared after rounding to 6 decimal places
            LatLng position = new LatLng(NumberUtils.round(marker.getPosition().latitude, 6),
                    NumberUtils.round(marker.getPosition().longitude, 6));
            List list = OrderProvider.getInstance().getAddresses();
            if (list != null && !list.isEmpty()) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    AddressBeforeCreating address = (AddressBeforeCreating) list.get(i);
                    if (address != null) {
                        // A copy is rounded so the stored address keeps its full precision; for
                        // example 55.7558261 becomes 55.755826 and then matches a marker at
                        // 55.75582612.
                        AddressBeforeCreating rounded = new AddressBeforeCreating(address);
                        rounded.setLatitude(NumberUtils.round(rounded.getLatitude(), 6));
                        rounded.setLongitude(NumberUtils.round(rounded.getLongitude(), 6));
                        if (position.longitude == rounded.getLongitude() && position.latitude == rounded.getLatitude()) {
                            // The removal index is one less than the position in the address list
                            OrderProvider.getInstance().removeAddress(i - 1);
                            return;
                        }
                    }
                }
            }
        }
    }

    public static void callHandleOrderCreatingResponse(MainActivity activity, OrderForCreatingResponse response)
            throws OrderForCreatingResponse.OrderCreateException, OrderForCreatingResponse.RouteSuggestException,
            OrderForCreatingResponse.OrderCreateAbortException {
        activity.handleOrderCreatingResponse(response);
    }

    public static kb.a_2 callRetryOrderCheck(MainActivity activity, g8.f_2 errors) {
        return activity.retryOrderCheck(errors);
    }

    private void disposeQueuedRequest() {
        j8.b_2 subscription = heightSubscription;
        if (subscription != null) {
            // Disposing and then clearing the field keeps a second call from disposing the same
            // subscription again.
            subscription.f();
            heightSubscription = null;
        }
    }

    private void setPinNotVisible() {
        PinView view = pinView;
        if (view != null && !view.isRaised()) {
            pinView.setLocating(false);
        }
    }

    private void waitPinThenClear() {
        if (pinView.isRaised()) {
            updateMapControls();
            pinView.lower(this::resetPinState);
        }
    }

    private void startCrewSelection(Boolean result) {
        // The old selection, crew and route are cleared and crews are marked for update before
        // SelectCrewActivity starts, so it begins from a fresh state.
        OrderProvider.getInstance().setOrderPreparing(true);
        mainMenu.setCrewSelectionEnabled(true);
        OrderProvider.getInstance().setWaitingForOrder(false);
        DialogFragment dialog = crewSelectDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        resetSelection();
        OrderProvider.getInstance().clearSelectedCrew();
        resetRoute();
        CrewsManager.getInstance().setNeedsUpdate(true);
        MapViewBase map = mapView;
        if (map != null) {
            map.setNeedToMoveCamera(true);
        }
        MainMenuView menu = mainMenu;
        if (menu != null) {
            menu.resetOrderView();
        }
        SelectCrewActivity.start(this, this::enableCrewSelection, this::closeMenuPaymentOptions);
        showProgress(false, null);
    }

    private void reportError(Throwable throwable) {
        Logger2.getInstance().logError(throwable);
    }

    private void enterArrivalSelection() {
        MainMenuView menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(OrderScreen.SELECTING_ARRIVAL_ADDRESS);
        }
        MapViewBase map = mapView;
        if (map != null) {
            AddressFocus target = AddressFocus.ARRIVAL;
            map.setAddressTypeToSelectByMoving(target);
            mapView.focusAddress(target);
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(2);
        }
    }

    public static v_2 callProcessGpayTransaction(String token, GpayTransaction transaction) {
        return processGpayTransaction(token, transaction);
    }

    private void onCrewsClicked(View view) {
        if (mainMenu != null && isOrderPanelVisible()) {
            mainMenu.toggleAvailableCrews();
            if (canSelectAddressByPin()) {
                // The pin's locating state is turned off 250 ms later, after the crews panel
                // toggle has started.
                new Handler().postDelayed(this::setPinNotVisible, 250L);
            }
        }
    }

    private void updateMapControlsIfNeeded() {
        // Map controls are refreshed during map selection, or once after a back press, which
        // clears the flag.
        if (OrderProvider.getInstance().isMapSelectionActive() || backPressed) {
            backPressed = false;
            updateMapControls();
        }
    }

    private void applyRouteInfo(OrderForCreatingResponse.RouteSuggestException calibrated) {
        lastRouteInfo = calibrated.getOrderResponse().getRouteInfo();
        crewTypesSwitch.chooseBus();
    }

    private void showRouteErrorDialog(String msg) {
        // The flag makes the dialog show only once per activity instance; it is not reset here.
        if (!errorDialogShown2) {
            errorDialogShown2 = true;
            // The message text between the first and last "^^^" markers is shown; a message
            // without two markers makes substring throw.
            String cleaned = msg.substring(msg.indexOf("^^^") + 3, msg.lastIndexOf("^^^"));
            new InfoDialog.Builder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(cleaned)
                    .setPositiveButton(R.string.sp_transport_attr_error_pos_btn, this::onTransportErrorConfirmed)
                    .setNegativeButton(R.string.app_error_dialog_btn, this::onTransportErrorDeclined)
                    .setOnCancel(this::onTransportErrorDismissed)
                    .setCancelable(false)
                    .show(InfoDialog.Builder.defaultStyle());
        }
    }

    public static boolean callShouldRetryOnCheckError(MainActivity activity, Throwable throwable) {
        return shouldRetryOnCheckError(activity, throwable);
    }

    public static void callOnLoadError(MainActivity activity, Throwable throwable) {
        activity.onLoadError(throwable);
    }

    private void startTimedUpdate() {
        // A one-shot 1000 ms timer on f9.a_2.b(), delivered through i8.a_2.a(), resets the menu to
        // the empty state.
        g8.b_2 timer = g8.b_2.E(1000L, TimeUnit.MILLISECONDS).D(f9.a_2.b()).u(i8.a_2.a());
        j8.b_2 subscription = timer.B(this::resetDisplayingState, Logger2.getInstance()::logError);
        disposables.c(subscription);
        AppSettings.getInstance().setNeedsRefresh(false);
    }

    private void onCurrentPositionClicked(View view) {
        CityResolver.getInstance().clearCachedPosition();
        // A 25 ms vibration gives touch feedback; devices without a vibrator skip it.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(25L);
        }
        MapViewBase map = mapView;
        if (map != null) {
            map.setCanGeocodeFromCurrentPosition(true);
        }
        // The pin's locating state is set only when the pin is lowered, so a raised pin stays as
        // it is.
        requestLocationWithPermission(createLocationCallback(), true);
        PinView pin = pinView;
        if (pin != null && !pin.isRaised()) {
            pinView.setLocating(true);
        }
        setMapFollowing(false);
        MainMenuView menu = mainMenu;
        if (menu != null) {
            menu.setLocationRequested(true);
        }
    }

    private void resetPinAfterLowering() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.stopProgress();
        longPressHandler = null;
        longPressRunnable = null;
    }

    private void createOrderFromRoute() {
        // Route checking is turned off so the order goes ahead with the route already confirmed in
        // the dialog.
        showProgress(true, getString(R.string.progress_dialog_create_order));
        OrderProvider.getInstance().prepareOrderForCreating();
        OrderProvider.getInstance().setCheckRoute(false);
        createOrder();
    }

    private void showWorkInProgress() {
        loadingTitle.setLines(1);
        loadingTitle.setGravity(Gravity.START);
        loadingTitle.setText(R.string.work_in_progress_title);
        loadingMessage.setText(R.string.work_in_progress_msg);
        loadingOverlay.setBackgroundResource(R.color.funds_filling_shadow_color);
        loadingOverlay.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        loadingTitle.setVisibility(View.VISIBLE);
        loadingMessage.setVisibility(View.VISIBLE);
    }

    public static void callUpdateDepartureCity(MainActivity activity, boolean force) {
        activity.updateDepartureCity(force);
    }

    public static void callOnSettingsLoaded(MainActivity activity, Map map) {
        activity.onSettingsLoaded(map);
    }

    private void initCrewsButton() {
        availableCrewsButton = findViewById(R.id.show_available_crews_button);
        availableCrewsButton.setEnabled(false);
        // The button starts disabled and is visible only when the order panel is shown.
        availableCrewsButton.setVisibility(!isOrderPanelVisible() ? View.INVISIBLE : View.VISIBLE);
        availableCrewsCountText = (TextView) findViewById(R.id.crews_count);
        findViewById(R.id.crews_clickable).setOnClickListener(this::onCrewsClicked);
        Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.ic_crews, R.color.map_buttons_color);
        ((ImageView) findViewById(R.id.crews_img)).setImageDrawable(icon);
    }

    private void onCurrentOrdersClicked(View view) {
        OrderProvider.getInstance().onCurrentOrdersOpened();
        CurrentOrdersActivity.start(this, getRequestCode());
    }

    private void waitPinThenResetState() {
        if (pinView.isRaised()) {
            pinView.lower(this::resetPinAfterLowering);
        }
    }

    private void handleOrderCreationError(Throwable error) {
        SuggestView dialog = crewSelectDialog;
        if (dialog != null && dialog.isShowing()) {
            crewSelectDialog.dismiss();
        }
        // Only route suggestion errors show a dialog; every error is logged and the progress is
        // hidden.
        if (error instanceof OrderForCreatingResponse.RouteSuggestException) {
            OrderForCreatingResponse.RouteSuggestException calibrated =
                    (OrderForCreatingResponse.RouteSuggestException) error;
            // Route suggestions open the route choice dialog; without them an attribute error
            // dialog is shown, passing whether the required fields are filled.
            if (calibrated.getOrderResponse() != null && calibrated.getOrderResponse().getRouteInfo() != null
                    && !CollectionUtils.isEmpty(calibrated.getOrderResponse().getRouteInfo().getRouteSuggests())) {
                showRouteValidationDialog(calibrated.getOrderResponse(), () -> applyRouteInfo(calibrated),
                        this::createOrderFromRoute, null);
            } else {
                OrderState state = OrderProvider.getInstance().getOrderState();
                showAttributeErrorDialog(error.getMessage(), state != null && state.areRequiredFieldsFilled(), false,
                        createCallbacks());
            }
        }
        Logger2.getInstance().logError(error);
        showProgress(false, null);
    }

    private void showRouteTransportLoading() {
        loadingTitle.setLines(2);
        loadingTitle.setGravity(Gravity.CENTER);
        loadingTitle.setText(R.string.route_transport_load_msg);
        loadingMessage.setText(null);
        loadingOverlay.setBackgroundResource(R.color.route_transport_shadow_color);
        loadingOverlay.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        loadingTitle.setVisibility(View.VISIBLE);
        loadingMessage.setVisibility(View.VISIBLE);
    }

    public static boolean callShouldContinue(MainActivity activity, Boolean value) {
        return activity.shouldContinue(value);
    }

    public static v_2 callLoadJaldaToData(JaldaToService service, Map map) {
        return loadJaldaToData(service, map);
    }

    public static kb.a_2 callRetryLoad(MainActivity activity, g8.f_2 errors) {
        return activity.retryLoad(errors);
    }
}
