package ru.zenrenix.taxophone.view.activities;

import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import auth.AuthManager;
import clients.ClientInfoManager;
import app.crews.CrewsManager;
import app.tracking.CrewTypesCache;
import dialogs.AddressSelectListener;
import dialogs.OrderListener;
import dialogs.SuggestView;
import logging.ErrorLogger;
import app.location.MapSettings;
import app.map.model.AddressFocus;
import app.map.model.MapLayer;
import app.map.model.OrderScreen;
import app.map.model.OrderStep;
import news.NewsManager;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import app.crew.RoadEventsManager;
import routes.RouteManager;
import schedule.Schedule;
import session.AppSession;
import settings.AppSettings;
import app.transport.special.JaldaToService;
import views.BaseView;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuPanel;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

public class MainActivity extends OrderChecksActivity implements
        MainMenuPanel.MainMenuActions, MapViewBase.MapViewListener,
        MapViewTouchableLayer.TouchListener, AddressSelectListener.Listener, BaseView,
        SuggestView.Listener, OrderListener.Listener, CrewTypesSwitch.SwitchListener {

    private ConstraintLayout bottomLayout;
    private View arrivalView;
    private PinView pinView;
    private View crewTypeView;
    private Button actionButton;
    private MapViewTouchableLayer mapTouchLayer;
    private View bottomPanel;
    private ImageView arrowImage;

    MainMenuPanel mainMenu;
    private MapViewBase mapView;
    private boolean backPressed;
    private boolean isCreatingAddress;
    private j8.b_2 connectionDisposable;
    private int pendingCount;
    private int orderCount;
    private Handler longPressHandler;
    private Runnable longPressRunnable;
    private Handler handler;
    private Runnable mainRunnable;
    private CityInfo pendingCity;
    private Handler cityHandler;
    private Runnable cityRunnable;
    private boolean pendingGeocode;
    private boolean crewSelectionPending = false;
    private j8.b_2 autoOrderDisposable;

    private final j8.a_2 disposables = new j8.a_2();

    @Override
    protected void onStart() {
        super.onStart();
        // Subscriptions made here are matched in onStop: the connection subscription is disposed
        // there, and map location, crew and marker updates are stopped there.
        subscribeToConnection();
        postDelayedCheck();
        int extra = Build.VERSION.SDK_INT;
        if (hasRequiredPermissions()) {
            subscribePermissions();
        }
        // Restoring the last address and updating shortcuts run only on API level 25 or higher.
        if (extra >= 25) {
            loadLastAddress();
            updateShortcuts();
        }
        refreshScreenState();
        addLayoutListener();
        setupScreen();
        if (mapView != null) {
            mapView.startCrewUpdates();
            mapView.subscribeGeocoding();
            if (isMainScreen()) {
                mapView.setMarkersDisplayingType(MapLayer.MAIN_SCREEN_CREWS);
            } else if (isPreOrderScreen()) {
                mapView.setMarkersDisplayingType(MapLayer.PRE_SCREEN_CREWS);
            }
            // Geocoding from the map is enabled only when the order already has a destination.
            if (!OrderProvider.getInstance().isDestinationMissing()) {
                mapView.enableGeocoding();
            }
            mapView.refresh();
        }
        if (NewsManager.getInstance().isHasActionItems() &&
                Schedule.getInstance().isNewsDue(new Date()) &&
                AuthManager.getInstance().hasToken()) {
            NewsActivity.start(this, true, 1, -1, true);
        }
        trackScreenMode();
        checkReferralCode();
        if (mainMenu != null) {
            CrewType special = CrewTypesCache.getInstance().getSelectedCrewType();
            if (special != null) {
                JaldaToService.getInstance().setDestinationsEnabled(special.isJaldaTo());
            }
            // A bus screen left over from before is reset to NOTHING_SELECTED when the selected
            // crew type is now neither a bus nor special transport, so the menu does not show
            // options that no longer apply.
            if (mainMenu.getDisplayingType() == OrderScreen.BUS_SELECTED && special != null
                    && !special.isBusType() && !special.isJaldaTo()) {
                mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            }
            mainMenu.hideMenuLabels();
        }
        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            // pinView is used without a null check here, unlike the map view above.
            pinView.hideAddress(false);
        }
        subscribeToPairs();
    }

    @Override
    protected void onStop() {
        if (mapView != null) {
            mapView.stopLocationUpdates();
            mapView.stopCrewUpdates();
            mapView.stopMarkerUpdates();
        }
        // The subscription is disposed only if it is not already disposed, and the field is nulled
        // so a later start begins with a new subscription.
        if (connectionDisposable != null && !connectionDisposable.i()) {
            connectionDisposable.f();
            connectionDisposable = null;
        }
        super.onStop();
    }

    @Override
    public void onRouteTransportAvailable() {
        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
        if (client != null && client.isUseRouteTransport()) {
            RouteManager.getInstance().setRouteTransportMode(true);
            refreshTabsView();
            if (mainMenu != null) {
                if (mainMenu.isBusSelected()) {
                    mainMenu.setNeedToLoadRouteTransport(true);
                    mainMenu.updateCrewType(CrewTypesCache.getInstance().createBusesCrewType());
                    hideBottomPanel();
                } else {
                    mainMenu.setNeedToLoadRouteTransport(true);
                    mainMenu.updateCrewType(CrewTypesCache.getInstance().createBusesCrewType());
                }
            }
            updateBonusesBlock();
        }
    }

    @Override
    public void hideWarning() {
        // Posting defers detachMainMenu to a later pass of the current looper instead of running
        // it inside this callback.
        Handler mainHandler = new Handler();
        mainHandler.post(() -> detachMainMenu());
    }

    @Override
    public void onGeocodingStarted() {
        mainMenu.postMenuUpdate(true);
        actionButton.setEnabled(false);
    }

    @Override
    public void clearCache() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressFocus.ARRIVAL);
            mapView.refresh();
            AddressBeforeCreating destAddr = OrderProvider.getInstance().getDestinationAddress();
            if (destAddr != null && destAddr.withCoordinates()) {
                mapView.moveToAddressType(AddressFocus.ARRIVAL);
            }
        }
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.GONE);
        }
        if (arrivalView != null) {
            arrivalView.setVisibility(View.GONE);
        }
        if (pinView != null) {
            pinView.setPoint(1);
        }
        refreshMap();
    }

    @Override
    public void choosePaymentCash() {
        super.choosePaymentCash();
        // The cash choice clears any crew chosen earlier for the uncreated order, so that
        // selection is not carried over after the payment change.
        if (OrderProvider.getInstance().getUncreatedOrder() != null) {
            OrderProvider.getInstance().getUncreatedOrder().setSelectedCrew(null);
        }
        if (PaymentController.getInstance().isNotPaymentBlocked() && mainMenu != null) {
            mainMenu.onRequest(OrderStep.SELECTING_PAYMENT_OPTIONS);
        }
    }

    public boolean isMainMenuShown() {
        return mainMenu != null && mainMenu.isSelectingAddress();
    }

    public void hidePinAddress() {
        if (isMainScreen()) {
            handler.removeCallbacks(mainRunnable);
            if (pinView != null && !pinView.isAddressHidden()) {
                pinView.hideAddressWithListener(true, () -> onPinAddressHidden());
            }
        } else if (isPreOrderScreen()) {
            Handler slideHandler = new Handler();
            slideHandler.postDelayed(() -> restorePinAfterDelay(), 1750L);
        }
    }

    @Override
    public void onCrewTypesLoaded() {
        // Scheduled work and subscriptions are cleared before refreshOrderState, so results from
        // earlier requests cannot overwrite the state that follows the new crew types.
        cancelScheduled();
        disposeSubscriptions();
        refreshOrderState();
        if (JaldaToService.getInstance().isJaldaToAllowed()) {
            bottomPanel.setVisibility(View.VISIBLE);
        } else {
            // With special transport not allowed, the bottom panel is shown only when the pending
            // count plus the order count is positive; for example 0 + 0 hides it and 0 + 1 shows
            // it.
            bottomPanel.setVisibility(pendingCount + orderCount <= 0 ? View.GONE : View.VISIBLE);
        }
        onCrewTypeChanged(CrewTypesCache.getInstance().getSelectedCrewType());
        updateCrewTypesSwitch();
        updateBonusesBlock();
    }

    @Override
    public void setMenuState(OrderScreen screen) {
        if (screen == null) {
            return;
        }
        switch (screen) {
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_ARRIVAL_ADDRESS:
                // Assumes an uncreated order exists on the address screens; getUncreatedOrder is
                // called here without a null check.
                boolean changed = OrderProvider.getInstance()
                        .getUncreatedOrder().isAddressChanged();
                if (pinView != null && changed) {
                    // The changed flag is cleared before the refresh, so each address change
                    // triggers at most one refresh, and none while the order is locked.
                    OrderProvider.getInstance().getUncreatedOrder().setAddressChanged(false);
                    if (!OrderProvider.getInstance().isOrderLocked()) {
                        pinView.startMinutesProgress();
                        disposeSubscriptions();
                        cancelScheduled();
                        refreshOrderState();
                    }
                }
                lockDrawerMenu();
                break;
            case NOTHING_SELECTED:
                unlockDrawerMenu();
                break;
            default:
                lockDrawerMenu();
                break;
        }
    }

    @Override
    public void onMapTouch(MotionEvent ev) {
        // Touch handling needs the touch layer, the map and the pin; if any of them is null the
        // event is dropped, including the back-touch check.
        if (mapTouchLayer == null || mapView == null || pinView == null) {
            return;
        }
        // A back touch is handled as the back button, and the event then goes no further,
        // including to dispatchTouch.
        if (mapTouchLayer.isBackTouch(ev)) {
            onBackPressed();
            return;
        }
        // When the touch layer consumes the event, none of the pin, geocoding or dispatch logic
        // below runs for it.
        if (mapTouchLayer.handleTouch(ev)) {
            return;
        }
        // 0 is ACTION_DOWN, 1 is ACTION_UP, 3 is ACTION_CANCEL
        if (ev.getAction() == 0 && !mapTouchLayer.isMultiTouchDown()) {
            if (handler != null && mainRunnable != null) {
                handler.removeCallbacks(mainRunnable);
            }
            if (longPressHandler != null && longPressRunnable != null) {
                longPressHandler.removeCallbacks(longPressRunnable);
            }
            if (mapView != null) {
                if (RouteManager.getInstance().isRouteTransportMode()) {
                    mapView.setTouchedByUser(true);
                }
                mapView.onUserTouchStarted();
            }
            // Touch-released and geocode-done are both cleared at the start of a press; the up
            // branch sets touch-released again, so code reading these flags sees a gesture in
            // progress until the finger lifts.
            AppSettings.getInstance().setMapTouchReleased(false);
            AppSettings.getInstance().setGeocodeDone(false);
            pinView.setGeocodeInProgress(true);
            cancelPendingRunnable();
            if (isMainScreen()) {
                if (AppSettings.getInstance().isGeocodingEnabled() && AppSettings.getInstance().isLocationAvailable()) {
                    pendingGeocode = true;
                    if (mapView != null) {
                        mapView.setCanGeocodeFromMapPosition(true);
                    }
                    onMapMoveStarted();
                } else if (mapView != null) {
                    mapView.setCanGeocodeFromMapPosition(false);
                }
            } else if (isPreOrderScreen()) {
                if (mapView != null) {
                    pendingGeocode = true;
                    mapView.setCanGeocodeFromMapPosition(true);
                }
                onMapMoveStarted();
            } else if (isMainMenuShown() && mapView != null) {
                mapView.setCanGeocodeFromMapPosition(true);
                pinView.startMinutesProgress();
                resetGeocodeState();
            }
        } else if (ev.getAction() == 1 && !mapTouchLayer.isMultiTouchUp()) {
            AppSettings.getInstance().setMapTouchReleased(true);
            cancelPendingRequests();
            // Any earlier delayed runnable is removed and the fields are cleared before a new one
            // is posted, so at most one runnable waits on longPressHandler at a time.
            if (longPressHandler != null && longPressRunnable != null) {
                longPressHandler.removeCallbacks(longPressRunnable);
                longPressHandler = null;
                longPressRunnable = null;
            }
            if (isMainMenuShown()) {
                longPressHandler = new Handler();
                longPressRunnable = () -> waitPinThenFinish();
                // The 1750 ms delay matches the other delayed pin callbacks in this class; the pin
                // step runs only if no new touch arrives in that window, because a new press
                // removes this runnable.
                longPressHandler.postDelayed(longPressRunnable, 1750L);
            } else if (isPreOrderScreen()) {
                if (mainMenu != null && crewSelectionPending) {
                    handler.removeCallbacks(mainRunnable);
                    // The main runnable is removed and posted again, so repeated releases push it
                    // back 500 ms instead of queueing several copies.
                    handler.postDelayed(mainRunnable, 500L);
                }
                longPressHandler = new Handler();
                longPressRunnable = () -> waitPinThenClear();
                longPressHandler.postDelayed(longPressRunnable, 1750L);
            } else if (isMainScreen()) {
                if (mainMenu != null && crewSelectionPending) {
                    handler.removeCallbacks(mainRunnable);
                    handler.postDelayed(mainRunnable, 500L);
                }
            }
        } else if (ev.getAction() == 3) {
            if (longPressHandler != null && longPressRunnable != null) {
                longPressHandler.removeCallbacks(longPressRunnable);
                longPressHandler = null;
                longPressRunnable = null;
            }
            if (isMainScreen()) {
                if (mainMenu != null && crewSelectionPending) {
                    handler.removeCallbacks(mainRunnable);
                    handler.postDelayed(mainRunnable, 500L);
                }
                Handler resetHandler = new Handler();
                resetHandler.postDelayed(() -> refreshIfNeeded(), 1750L);
            } else if (isPreOrderScreen()) {
                longPressHandler = new Handler();
                longPressRunnable = () -> waitPinThenResetState();
                longPressHandler.postDelayed(longPressRunnable, 1750L);
                // On the pre-order screen a cancel with a missing destination, or a geocode
                // started by this gesture, drops the route; pendingGeocode is cleared first so a
                // second cancel does not cancel the route again.
                if (OrderProvider.getInstance().isDestinationMissing() || pendingGeocode) {
                    pendingGeocode = false;
                    cancelRoute();
                }
            }
        }
        // Cancel events are not forwarded to dispatchTouch; down, up and all other actions are.
        if (ev.getAction() != 3) {
            dispatchTouch(ev);
        }
    }

    @Override
    public void showPaymentOptions(MapLayer layerType) {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(layerType);
            mapView.refresh();
        }
    }

    @Override
    public void onRoadEventRequested(MotionEvent ev) {
        if (RoadEventsManager.getInstance().isCacheValid() &&
                AuthManager.getInstance().hasToken() &&
                RoadEventsManager.getInstance().getEventTypes() != null &&
                RoadEventsManager.getInstance().getEventTypes().size() > 0) {
            MapGeoPosition geo = mapView.toGeoPosition(ev.getX(), ev.getY());
            AddressSelectListener dialog = new AddressSelectListener();
            dialog.setListener(this);
            dialog.setPosition(geo);
            dialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    protected void onOffline() {
        if (!isNetworkReady()) {
            showPaymentFailureDialog();
        }
    }

    @Override
    public void onCityChanged(CityInfo city) {
        // A city switch is skipped while the address menu is shown or canSwitchCity rejects it; in
        // that case the city is kept in pendingCity.
        if (!isMainMenuShown() && canSwitchCity(city)) {
            CityInfo matched = findMatchingCity(city);
            CrewTypesCache.getInstance().clearFilteredLists();
            CityInfo resolved = resolveCity(matched);
            if (resolved != null) {
                CrewTypesCache.getInstance().clearSortedLists();
                if (isCurrentCityName(resolved.getName())) {
                    switchToCity(matched);
                } else {
                    saveCityToSettings(resolved);
                }
                if (mainMenu != null) {
                    mainMenu.refreshMenu();
                }
                if (!isMainMenuShown()) {
                    // The pin point depends on whether the map cache update succeeds: 4 when
                    // updateCache returns false, 0 when it returns true.
                    if (!MapSettings.getInstance().updateCache(true)) {
                        if (pinView != null) {
                            pinView.setPoint(4);
                            pinView.refresh();
                        }
                    } else if (pinView != null) {
                        pinView.setPoint(0);
                        pinView.refresh();
                    }
                }
            } else if (isCityChanged(matched)) {
                if (!isMainMenuShown()) {
                    if (!MapSettings.getInstance().updateCache(true)) {
                        if (pinView != null) {
                            pinView.setPoint(4);
                            pinView.refresh();
                        }
                    } else if (pinView != null) {
                        pinView.setPoint(0);
                        pinView.refresh();
                    }
                }
                if (mainMenu != null) {
                    mainMenu.refreshMenu();
                }
            }
        } else {
            if (!isMainMenuShown()) {
                if (!MapSettings.getInstance().updateCache(true)) {
                    if (pinView != null) {
                        pinView.setPoint(4);
                        pinView.refresh();
                    }
                } else if (pinView != null) {
                    pinView.setPoint(0);
                    pinView.refresh();
                }
            }
            pendingCity = city;
        }
        // When the filtered list holds exactly one crew type and it is hidden, the selection is
        // updated.
        ListCrewTypes filtered = CrewTypesCache.getInstance().getFilteredCrewTypes();
        if (filtered != null) {
            List<CrewType> types = filtered.getCrewTypes();
            if (types != null && types.size() == 1) {
                CrewType hidden = types.get(0);
                if (hidden != null && hidden.isHidden()) {
                    CrewTypesCache.getInstance().updateSelection();
                }
            }
        }
        // Each city change removes the previous pending callback before posting a new one, so
        // quick repeated changes lead to one crew type update 150 ms after the last change.
        if (cityHandler != null && cityRunnable != null) {
            cityHandler.removeCallbacks(cityRunnable);
            cityHandler = null;
            cityRunnable = null;
        }
        cityHandler = new Handler();
        cityRunnable = () -> updateCrewType();
        cityHandler.postDelayed(cityRunnable, 150L);
    }

    @Override
    public void collapseDrawer() {
        // With no destination, updatePinVisibility runs only after the pin's hide animation
        // finishes; if the address is already hidden, nothing runs here.
        if (OrderProvider.getInstance().isDestinationMissing()) {
            if (pinView != null && !pinView.isAddressHidden()) {
                showPaymentOptions(MapLayer.MAIN_SCREEN_CREWS);
                pinView.hideAddressWithListener(true, () -> updatePinVisibility());
            }
        } else {
            updatePinVisibility();
        }
    }

    @Override
    public void expandDrawer() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressFocus.DEPARTURE);
            mapView.refresh();
            AddressBeforeCreating departureAddr = OrderProvider.getInstance().getDepartureAddress();
            if (departureAddr != null && departureAddr.withCoordinates()) {
                mapView.moveToAddressType(AddressFocus.DEPARTURE);
            }
        }
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.GONE);
        }
        if (arrivalView != null) {
            arrivalView.setVisibility(View.GONE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
        refreshMap();
        // The 500 ms delay lets refreshMap and the visibility changes above apply before the pin
        // is checked.
        Handler h = new Handler();
        h.postDelayed(() -> hidePinIfNeeded(), 500L);
    }

    @Override
    public void onFinishRequested() {
        finishWithResult();
    }

    @Override
    protected void onOnline() {
        if (isNetworkReady()) {
            dismissErrorDialog();
        }
    }

    @Override
    public void detachBottomPanel(MainMenuView mainMenu) {
        CrewType selected = CrewTypesCache.getInstance().getSelectedCrewType();
        if (selected != null && !selected.isBusType()) {
            // The slide offset is computed from the additional group's measured height, the crew
            // type view height and the normal margin in pixels; bus crew types are not animated.
            int spacingPx = (int) this.getResources().getDimension(R.dimen.normal_margin);
            ViewAnimUtils.animateMenuItem(mainMenu, bottomLayout,
                    JaldaToService.getInstance().areDestinationsEnabled(),
                    ViewAnimUtils.computeSlideOffset(ViewAnimUtils.measureHeight(mainMenu.getAdditionalGroup()),
                            this.mainMenu.getCrewTypeViewHeight(), spacingPx));
        }
    }

    protected void subscribeTileLoading() {
        // Tile cleanup is chained after session initialization, and the result is added to
        // disposables so it can be disposed with the activity's other subscriptions.
        j8.b_2 d = AppSession.getInstance()
                .initialize()
                .D(f9.a_2.b())
                .e(CacheableTileProvider.cleanUp())
                .D(f9.a_2.b())
                .u(f9.a_2.b())
                .B(() -> noOp(),
                        ErrorLogger.getInstance()::logException);
        disposables.c(d);
    }

    public void resetGeocodeState() {
        List active = CrewsManager.getInstance().getPendingCrews();
        if (active != null && !active.isEmpty()) {
            pinView.startMinutesProgress();
        }
        if (isMainScreen() || isPreOrderScreen()) {
            // The menu is collapsed and the panels hidden only the first time; later calls just
            // keep crewSelectionPending set and remove the main runnable.
            if (!crewSelectionPending) {
                mainMenu.onCollapseRequested();
                hideAllPanels(false);
            }
            crewSelectionPending = true;
            handler.removeCallbacks(mainRunnable);
        }
        if (!pinView.isAddressHidden()) {
            pinView.hideAddress(true);
        }
    }

    @Override
    public void onAutoSelected() {
        // Choosing auto resets the departure time to now, clears the route selection, leaves route
        // transport mode and selects the first crew type in the full list.
        OrderProvider.getInstance().restoreAddresses();
        UncreatedOrder uncreated = OrderProvider.getInstance().getUncreatedOrder();
        if (uncreated != null) {
            uncreated.setDepartureTimeNow(true);
            uncreated.setDepartureTime(new Date());
            OrderProvider.getInstance().setUncreatedOrder(uncreated);
        }
        RouteManager.getInstance().setSelectedRoute(null);
        RouteManager.getInstance().setRouteTransportMode(false);
        RouteManager.getInstance().clear();
        List<CrewType> types = CrewTypesCache.getInstance().getAllCrewTypeList();
        if (types != null && !types.isEmpty()) {
            CrewType first = types.get(0);
            // The first crew type is selected only when the main menu exists, so with no menu the
            // cached selection stays as it was.
            if (first != null && mainMenu != null) {
                CrewTypesCache.getInstance().selectCrewType(first);
                showTabsView();
                JaldaToService.getInstance().setDestinationsEnabled(false);
                mainMenu.updateCrewType(first);
            }
        }
        if (mapView != null) {
            mapView.setTouchedByUser(false);
        }
        updateBonusesBlock();
    }

    public void showJaldaToOptions() {
        mainMenu.setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
        mainMenu.refreshMenu();
    }

    @Override
    public void onMapLoaded() {
        if (mainMenu != null) {
            mainMenu.setNeedToLoadRouteTransport(false);
            mainMenu.postMenuUpdate(false);
        }
        if (pinView != null) {
            boolean logged = AuthManager.getInstance().hasToken();
            pinView.updatePinPoint(!logged);
            pinView.setGeocodeInProgress(false);
        }
        // When the address is hidden and can be shown, it is shown with the pencil only on the
        // pre-order screen; otherwise the pin is redrawn after 200 ms.
        if (pinView != null && (isPreOrderScreen() || isMainMenuShown())) {
            if (pinView.isAddressHidden() && canShowAddress()) {
                pinView.setShowPencil(isPreOrderScreen());
                pinView.showAddress(() -> refreshPin());
            } else {
                Handler h = new Handler();
                h.postDelayed(() -> redrawPin(), 200L);
            }
        }
        if (SavedAddressesProvider.getInstance().getSelectingAddressType() == AddressFocus.DEPARTURE) {
            subscribeToTimeZone();
        }
        // Earlier subscriptions and scheduled work are cleared before startAutoOrder so that only
        // one auto-order flow is active.
        disposeSubscriptions();
        cancelScheduled();
        startAutoOrder();
        updatePinVisibility();
        updateBottomLayout();
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
        }
        // Re-enables the action button that onGeocodingStarted disabled.
        actionButton.setEnabled(true);
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            hideAddressPanel(true);
        }
    }

    @Override
    protected void resetMainMenu() {
        if (mainMenu != null) {
            mainMenu.resetPagerState();
        }
    }

    public void refreshMainMenu() {
        if (mainMenu != null) {
            mainMenu.showJaldaTo();
        }
    }

    public void clearPendingFlag() {
        isCreatingAddress = false;
    }

    public void showStopsBusesAddresses() {
        if (mainMenu != null) {
            mainMenu.refreshCrewTypes();
        }
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapLayer.STOPS_BUSES_ADDRESSES);
            mapView.enableGeocoding();
            mapView.refresh();
        }
    }

}
