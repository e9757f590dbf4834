package ru.zenrenix.taxophone.view.activities;
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.map.model.AddressFocus;
import app.map.model.MapMarkerDescriptor;
import app.map.model.OrderScreen;
import app.map.model.OrderStep;
import app.map.model.TimedMarker;

import routes.RouteManager;

import app.order.OrderProvider;
import g8.v_2;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import geocoding.ResultFilter;
import geocoding.TextNormalizer;

import app.orders2.PaymentController;

import tellato.VtmSelector;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDexTimestamped;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import startup.InitialDataLoader;

import auth.AuthManager;

import dialogs.AddressSelectListener;
import dialogs.OrderListener;
import dialogs.SuggestView;

import clients.ClientInfoManager;

import app.tracking.CrewTypesCache;
import app.crews.CrewsManager;
import geo.GeoUtils;
import app.logging.Logger2;
import news.NewsManager;
import positioning.CityResolver;
import app.promotion.PromotionFacade;
import push.PushProvider;
import schedule.BusinessHours;
import settings.AppSettings;
import app.transport.special.JaldaToService;
import ui.BaseView;

public class MainActivity extends OrderChecksActivity implements
        MainMenuView.MainMenuActions,
        MapViewBase.MapViewListener,
        MapViewTouchableLayer.TouchListener,
        AddressSelectListener.SelectCallback,
        BaseView,
        SuggestView.SuggestListener,
        OrderListener.OrderCallback,
        CrewTypesSwitch.SwitchListener {

    private static final String CREW_SELECT_DIALOG_TAG = "SELECT_CREW_DIALOG_TAG";

    private static final long LISTENING_PICO = 300;

    private View companyNewsIcon;

    private MapViewBase mapView;
    private MapViewTouchableLayer mapTouchLayer;

    MainMenuView mainMenu;

    private View bottomPanel;

    private CrewType currentCrewType;

    private TextView addressText;

    private View arrivalView;

    private boolean errorDialogShown2;

    private ConstraintLayout bottomLayout;

    private boolean alertShown;

    private PinView pinView;

    private Button actionButton;

    private SuggestView crewSelectDialog;

    private View currentLocationButton;

    private ImageView arrowImage;

    private boolean isResumed;

    private Handler longPressHandler;

    private Handler delayHandler2;

    private Runnable pendingRunnable;

    private final j8.a_2 disposables5 = new j8.a_2();

    private void updateDepartureFromCurrentPosition() {
        if (mapView == null) {
            return;
        }
        MapGeoPosition currentPosition = CityResolver.getInstance().getCurrentPosition();
        final UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
        // With no uncreated order, the current position is always geocoded. With an order, it is
        // geocoded only when the departure is empty, location cannot be used (no permission or
        // provider off), and GPS is disabled in settings.
        if(order == null){
            geocodeCurrentPosition(currentPosition);
            return;
        }

        final AddressBeforeCreating departure = order.getDepartureAddress();
        boolean noDeparture = departure == null || departure.isEmptyAddress();
        boolean isProviderDisabled = !hasLocationPermissions() || !isLocationProviderEnabled();
        boolean gpsEnabled = AppSettings.getInstance().isGpsEnabled();

        if (noDeparture && isProviderDisabled && !gpsEnabled) {
            geocodeCurrentPosition(currentPosition);
        }
    }

    private boolean isOrderFormIncomplete() {
        // Returns false when the service is open around the clock today, or when there are news
        // action items, it is open now, and the user is logged in. Otherwise it returns true
        // unless the user is logged in and the auth state has changed.
        boolean alwaysOpen = BusinessHours.getInstance().isAroundTheClock() &&
                BusinessHours.getInstance().isAvailableToday();
        if (alwaysOpen) {
            return false;
        }

        boolean newsApplies = NewsManager.getInstance().isHasActionItems() &&
                BusinessHours.getInstance().isOpenAt(new Date()) &&
                AuthManager.getInstance().hasToken();
        if (newsApplies) {
            return false;
        }

        return !(AuthManager.getInstance().hasToken() && AuthManager.getInstance().hasChanged());
    }

    private void initViews() {
        currentLocationButton = findViewById(R.id.current_location_button_clickable);
        arrowImage = findViewById(R.id.current_location_button_image);
        rootLayout = findViewById(R.id.main_activity_view_group);
        mapTouchLayer = findViewById(R.id.main_activity_map_touchable_layer);
        pinView = findViewById(R.id.pre_screen_position_pin);
        actionButton = findViewById(R.id.geocoding_finish);
        companyNewsIcon = findViewById(R.id.taxi_company_news_available_icon);
    }

    private static g8.n_2 createTariffsObservable(RouteManager routeManager, Integer tariffId) {
        return routeManager.getRouteStore()
                .asObservable()
                .y(f9.a_2.b());
    }

    private void resetAndRefresh() {
        cancelRoute();
        errorDialogShown2 = false;
    }

    private boolean isOrderEditable() {
        OrderProvider provider = OrderProvider.getInstance();
        boolean providerChecked = provider.isOrdersAvailable() && provider.hasOrdersList();
        boolean hasActive = hasActiveOrder();

        return providerChecked || hasActive;
    }

    private void updateDisplayState2() {
        // Valid crew types take priority and switch straight to the bus-selected state.
        if (CrewTypesCache.getInstance().hasValidCrewTypes()) {
            setBusSelectedState();
            return;
        }

        // The pre-screen is entered only when a route can be used, the compare link is not ready,
        // and special destinations are off; otherwise the screen resets to departure.
        boolean shouldEnterPreScreen = OrderProvider.getInstance().canUseRoute() && !PromotionFacade.getInstance().isCompareLinkReady() && !JaldaToService.getInstance().areDestinationsEnabled();

        if (shouldEnterPreScreen) {
            enterPreScreen();
        } else {
            resetToDeparture2();
        }
    }

    private void onPreScreenReady() {
        refreshMap2();
        updateAvailableCrewsCount();
        // The arrival view is assumed to be non-null here.
        if (!arrivalView.isEnabled()) {
            arrivalView.setEnabled(true);
        }
        if (pinView != null) {
            pinView.updatePinPoint(true);
        }
    }

    public static g8.n_2 wrapFlagObservable(Boolean flag) {
        return createFlagObservable(flag);
    }

    private boolean isBonusAvailable() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // Family members without the right to spend bonuses never get them
        if (clientInfo != null && clientInfo.isFamilyAccountForSimpleUser() && !clientInfo.isFamilyAccountUseBonus()) {
            return false;
        }
        return clientInfo != null &&
                clientInfo.useBonus() &&
                AuthManager.getInstance().hasToken() &&
                !JaldaToService.getInstance().areDestinationsEnabled() &&
                !RouteManager.getInstance().isRouteEmpty() &&
                !CrewTypesCache.getInstance().isBusesSelected();
    }

    private boolean isBonusUsed() {
        PaymentOptions paymentOption = PaymentController.getInstance().getPaymentOptions();
        // Bonus counts as used when the flag is set or any positive sum is entered, even if the
        // flag is off.
        return paymentOption != null && (paymentOption.useBonus() || paymentOption.getBonusSum() > 0);
    }

    private static g8.n_2 createCrewsObservable(RouteManager routeManager, List crewList) {
        return routeManager.getCrewStore()
                .asObservable()
                .y(f9.a_2.b());
    }

    private void clearRefreshFlag() {
        errorDialogShown2 = false;
    }

    private void updateBonusSlider() {
        if (mainMenu != null) {
            PaymentOptions paymentOptions = PaymentController.getInstance().getPaymentOptions();
            if (paymentOptions != null) {
                // Sets the current bonus to the computed maximum and then redraws; nothing happens
                // when there are no payment options.
                double maxValue = mainMenu.getComputedBonusMaxValue();
                mainMenu.setBonusCurrent(maxValue);
                mainMenu.onChanged();
                mainMenu.resetBonusView();
                mainMenu.refreshMenu();
            }
        }
    }

    private void setCompanyNewsVisible(int count) {
        if (count > 0) {
            companyNewsIcon.setVisibility(View.VISIBLE);
        } else {
            companyNewsIcon.setVisibility(View.GONE);
        }
    }

    private void refreshMap2() {
        // The map is refreshed only while the activity is resumed.
        if (mapView != null && isResumed) {
            mapView.enableGeocoding();
            mapView.refresh();
        }
    }

    private boolean isOrderPanelVisible() {
        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        return AuthManager.getInstance().hasToken() &&
                canShowCrews() &&
                OrderProvider.getInstance().getUncreatedOrder().isDepartureTimeNow() &&
                !JaldaToService.getInstance().areDestinationsEnabled() &&
                selectedCrewType != null &&
                !selectedCrewType.isPartnerType() &&
                !selectedCrewType.isDeliveryType() &&
                !(isAuctionOrderAvailable()) &&
                !(isAuctionOrderWithTypeCheck());
    }

    private boolean isRegisteredUser() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && !clientInfo.isUncreatedUser();
    }

    private static g8.n_2 createOrdersObservable(RouteManager routeManager, List ordersList) {
        return routeManager.getOrdersStore()
                .asObservable()
                .y(f9.a_2.b());
    }

    private void clearPendingState() {
        errorDialogShown2 = false;
    }

    private void resetBonus() {
        PaymentOptions paymentOptions = PaymentController.getInstance().getPaymentOptions();
        // setUseBonus(true) is applied before the menu bonus is zeroed, and only afterwards are
        // the flag, the max flag and the sum cleared. Keep this order, since the menu may read
        // these options while it is being updated.
        if (paymentOptions != null && mainMenu != null) {
            paymentOptions.setUseBonus(true);
            mainMenu.setBonusCurrent(0.0);
            paymentOptions.setUseBonus(false);
            paymentOptions.setUseBonusMax(false);
            paymentOptions.setBonusSum(0.0);
            mainMenu.onChanged();
            mainMenu.refreshMenu();
        }
    }

    private void geocodeCurrentPosition(MapGeoPosition currentPosition) {
        if (mapView != null) {
            // Geocoding from the current position must be allowed before the delayed selection
            // runs, otherwise the selection would have nothing to act on.
            mapView.setCanGeocodeFromCurrentPosition(true);

            // Select the position after a short delay, then move the map to it after another one
            j8.b_2 subscription = g8.b_2.E(LISTENING_PICO, TimeUnit.MILLISECONDS)
                    .D(f9.a_2.b())
                    .u(i8.a_2.a())
                    .m(() -> selectDeparturePosition(currentPosition))
                    .j(LISTENING_PICO, TimeUnit.MILLISECONDS)
                    .u(i8.a_2.a())
                    .B(() -> moveToDeparture(currentPosition), Logger2.getInstance()::logException);
            disposables5.c(subscription);
        }
    }

    private void updateBottomPanel() {
        // The bottom panel is shown when orders are available and listed, or when there is an
        // active order.
        bottomPanel.setVisibility(isOrderEditable() ? View.VISIBLE : View.GONE);
        updateCounterView(computeTopInset(), addressText);
    }

    private boolean isCanRefillByCard() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isCanRefillBalanceByBankCard();
    }

    private void reloadAll(RouteManager routeManager, List transportList) {
        resetCrewViews();
        showTabsView();
        hideLoadingViews();
        checkRouteTransport();
        routeManager.reload();
        showStopsBusesAddresses();
    }

    private void clearOrderUpdateFlag() {
        alertShown = false;
    }

    private void resetToInitialState() {
        OrderProvider.getInstance().setNeedsReset(true);
        clearBundleState();
        clearOrderSelections();

        // Special destinations are enabled before the bundles screen is launched, and the disabled
        // flag is cleared afterwards.
        JaldaToService.getInstance().setDestinationsEnabled(true);
        BundlesStatusActivity.launch(this);
        JaldaToService.getInstance().setDisabled(false);

        if (mapView != null) {
            mapView.clearMap(true);
        }
    }

    private void refreshDisplayType() {
        if (hasValidDeparture()) {
            if (mapView != null) {
                // The menu and map are updated only when mapView exists, even though only mainMenu
                // is used for the display type.
                mainMenu.setDisplayingType(OrderProvider.getInstance().canUseRoute() ? OrderScreen.PRE_SCREEN : OrderScreen.NOTHING_SELECTED);
                mapView.refresh();
            }
        } else {
            updateDisplayState2();
        }
    }

    private void updatePinVisibility() {
        // The buses check runs before the null check on pinView, so this line can throw when
        // pinView is null.
        if (CrewTypesCache.getInstance().isBusesSelected()) {
            pinView.setVisibility(View.GONE);
        } else if (pinView != null) {
            boolean noToken = !AuthManager.getInstance().hasToken();
            pinView.updatePinPoint(noToken);

            boolean showPin = !JaldaToService.getInstance().areDestinationsEnabled() && canShowPin();
            boolean shouldShow = true;

            if (showPin) {
                // With a destination already set, the pin fades out only if it is visible. Without
                // one, it fades in only if it is hidden, pins are enabled and buses are not
                // selected. When the pin is not applicable at all, shouldShow stays true and the
                // pin is faded in.
                boolean hideNow = !OrderProvider.getInstance().isDestinationMissing();

                if (hideNow) {
                    if (pinView.getVisibility() != View.VISIBLE) {
                        return;
                    }

                    shouldShow = false;
                } else {
                    if (pinView.getVisibility() == View.VISIBLE || !AppSettings.getInstance().isPinEnabled() || CrewTypesCache.getInstance().isBusesSelected()) {
                        return;
                    }
                }
            }

            ViewTransitions.fadeVisibility(pinView, shouldShow, null);
        }
    }

    public static void applyMapBottomPadding(MainActivity activity, Integer bottomPadding) {
        activity.setMapBottomPadding(bottomPadding);
    }

    public static boolean checkIgnoreError(MainActivity activity, Throwable error) {
        return shouldIgnoreError(activity, error);
    }

    public static void logActivityError(MainActivity activity, Throwable error) {
        activity.logError2(error);
    }

    private void cancelPendingCallbacks() {
        // The handler and runnable are cleared only when both are set; if just one is set, it is
        // kept.
        if (delayHandler2 != null && pendingRunnable != null) {
            delayHandler2.removeCallbacks(pendingRunnable);
            delayHandler2 = null;
            pendingRunnable = null;
        }
    }

    private void onRouteLoadError(Throwable th) {
        showTabsView();
        hideLoadingViews();
        showToast(R.string.route_transport_load_error);
        checkRouteTransport();

        Logger2.getInstance().logException(th);
    }

    private void onPaymentOptionsClick(View view) {
        if (mainMenu != null) {
            mainMenu.onRequest(OrderStep.SELECTING_PAYMENT_OPTIONS);
        }
    }

    private void onStopSelected(MapMarkerDescriptor descriptor) {
        if (descriptor != null) {
            try {
                // Only TimedMarker descriptors can be stops; any other kind fails the cast, which
                // is logged and ignored. The stop id is taken from getCreatedAt.
                TimedMarker timedMarker = (TimedMarker) descriptor;
                Stop stop = RouteManager.getInstance().findStopById(timedMarker.getCreatedAt());
                if (stop != null) {
                    RouteManager.getInstance().selectStop(stop);

                    if (mainMenu != null) {
                        mainMenu.onRequest(OrderStep.SHOW_STOPS_LIST);
                    }
                }
            } catch (ClassCastException error) {
                Logger2.getInstance().logException(error);
            }
        }
    }

    private void resetToDeparture2() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressFocus.DEPARTURE);
            mapView.moveToAddressType(AddressFocus.DEPARTURE);
        }
        if (pinView != null) {
            // Point 0 is the pin state used for departure selection.
            pinView.setPoint(0);
        }
    }

    private void onVtmChanged(VtmInfo vtmInfo) {
        // A null VTM is ignored. Otherwise the route and the tile, filter and normalizer caches
        // are cleared before the menu and display state are rebuilt, so the new VTM is not shown
        // with stale data.
        if (vtmInfo != null) {
            setupScreen();

            initCrewsButton();
            updateAvailableCrewsCount();

            RouteManager.getInstance().clearRoute();

            CacheableTileProvider.clearCache();

            ResultFilter.clearCache();
            TextNormalizer.clearCache();

            if (mainMenu != null) {
                // The queued request is disposed before the menu is rebuilt and measured again.
                disposeQueuedRequest();
                mainMenu.refreshMainMenu();
                subscribeToHeight();

                mainMenu.setNeedToMeasureView(true);
                mainMenu.refreshMenu();
            }

            if (arrivalView != null) {
                arrivalView.setVisibility(canShowCrews() ? View.VISIBLE : View.GONE);
            }

            if (bottomLayout != null) {
                ViewTransitions.fadeVisibility(bottomLayout, true, null);
            }

            updateDisplayState2();
        }
    }

    public static void forwardTimeZone(MainActivity activity, TaxophoneTimeZone zone) {
        activity.onTimeZoneChanged(zone);
    }

    public static void forwardRequestError(MainActivity activity, Throwable error) {
        activity.showRequestError(error);
    }

    public static void forwardRequestSuccess(MainActivity activity, Boolean success) {
        activity.showRequestSuccess(success);
    }

    private void selectCityByDeparture() {
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        if (uncreatedOrder == null) {
            return;
        }
        AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
        if (departure == null) {
            return;
        }

        // The Location exists only to hold coordinates for the radius check; its provider name is
        // left empty.
        Location location = new Location("");
        location.setLatitude(departure.getLatitude());
        location.setLongitude(departure.getLongitude());

        CityInfo validCity = null;

        // Nothing is changed when no city contains the departure point.
        List<VtmInfo> uniqueVtms = (List<VtmInfo>) VtmSelector.getInstance().getUniqueVtms();

        // Every city in every VTM is checked with no early exit, so when several cities match, the
        // one found last wins.
        for (VtmInfo vtmInfo : uniqueVtms) {
            if (vtmInfo != null) {
                if (vtmInfo.getCities() != null) {
                    for (CityInfo cityInfo : vtmInfo.getCities()) {
                        if (cityInfo != null && GeoUtils.isWithinRadius(location, cityInfo, true)) {
                            validCity = cityInfo;
                        }
                    }
                }
            }
        }

        if (validCity != null) {
            onCityChanged(validCity);
        }
    }

    private boolean hasLoginToken() {
        String loginToken = ClientInfoManager.getInstance().getLoginToken();
        return !TextUtils.isEmpty(loginToken);
    }

    private void setDestinationFromHistory(HistoryAddress destinationAddress) {
        if (destinationAddress != null) {
            UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
            if (order != null) {
                // The history address is wrapped in a new AddressBeforeCreating; the pin is then
                // shown only while the destination is still missing.
                order.setDestinationAddress(new AddressBeforeCreating(destinationAddress));

                if (mapView != null) {
                    mapView.refresh();
                }

                if (mainMenu != null) {
                    mainMenu.refreshMenu();

                    boolean destMissing = OrderProvider.getInstance().isDestinationMissing();
                    ViewTransitions.fadeVisibility(pinView, destMissing, null);
                }
            }
        }
    }

    private static v_2 createPaymentObservable(String paymentType, GpayTransaction gpayTransaction) {
        return PaymentController.getInstance().getDeviceInfoAsync(paymentType);
    }

    private void onCrewTypePairChanged(Pair<Integer, Integer> crewTypePair) {
        // Addresses are restored only on a switch from a bus type to a non-bus type while a route
        // exists.
        if (crewTypePair != null && !RouteManager.getInstance().isRouteEmpty()) {
            ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

            CrewType depart = CrewTypesCache.getInstance().findCrewType(crewTypePair.first);
            // -100 stands for the special transport crew type of the client
            CrewType destin = (crewTypePair.second == -100)
                    ? CrewTypesCache.getInstance().getJaldaToType(clientInfo)
                    : CrewTypesCache.getInstance().findCrewType(crewTypePair.second);

            if (depart != null && destin != null && depart.isBusType() && !destin.isBusType()) {
                OrderProvider.getInstance().restoreAddresses();
                updatePinVisibility();
                if (mainMenu != null) {
                    mainMenu.refreshMenu();
                }
            }
        }
    }

    private void updateDepartureFromLocation(Location location) {
        // Does nothing once a destination is set.
        if (!OrderProvider.getInstance().isDestinationMissing()) {
            return;
        }

        if (mapView != null && mainMenu != null) {
            OrderScreen currentScreen = mainMenu.getDisplayingType();
            // Any screen other than departure selection, nothing selected, or pre-screen clears
            // the saved-address holder and skips moving the map.
            boolean require = (currentScreen != OrderScreen.SELECTING_DEPARTURE_ADDRESS) &&
                    (mainMenu.getDisplayingType() != OrderScreen.NOTHING_SELECTED) &&
                    (mainMenu.getDisplayingType() != OrderScreen.PRE_SCREEN);

            if (require) {
                SavedAddressesProvider.getInstance().setHolder(null);
                return;
            }

            boolean fromCurrentLocation = false;

            // Assumes an uncreated order exists whenever the destination is missing, because the
            // order is not null-checked here.
            AddressBeforeCreating departure = OrderProvider.getInstance().getUncreatedOrder().getDepartureAddress();

            MapGeoPosition pos = null;

            // A valid stored departure takes priority over the device location. CityResolver is
            // reset only when the device location is used. When both are missing, pos stays null
            // and the null position is passed on to moveMapToPosition.
            if (departure != null && hasValidDeparture()) {
                pos = new MapGeoPosition(departure);
            } else if (location != null) {
                pos = new MapGeoPosition(location);
                CityResolver.getInstance().reset();
                fromCurrentLocation = true;
            }

            MapGeoPosition targetPosition = pos;
            boolean movedFromLocation = fromCurrentLocation;

            // Uses the same two-step 300 ms timing as geocodeCurrentPosition. Departure and
            // targetPosition are captured when the call is made, so later changes to the order do
            // not affect the pending steps.
            j8.b_2 subscription = g8.b_2.E(LISTENING_PICO, TimeUnit.MILLISECONDS)
                    .D(f9.a_2.b())
                    .u(i8.a_2.a())
                    .m(() -> tryPinPosition(departure))
                    .j(LISTENING_PICO, TimeUnit.MILLISECONDS)
                    .u(i8.a_2.a())
                    .B(() -> moveMapToPosition(targetPosition, movedFromLocation, location), Logger2.getInstance()::logException);

            disposables5.c(subscription);
        }
    }

    private void updateShortcuts() {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

        // Dynamic shortcuts are removed when shortcuts are disabled or special destinations are
        // on; a missing ShortcutManager skips both paths.
        if (OrderProvider.getInstance().isShortcutsEnabled() && !JaldaToService.getInstance().areDestinationsEnabled()) {
            if (shortcutManager != null) {
                refreshDynamicShortcuts();
            }
        } else {
            if (shortcutManager != null) {
                shortcutManager.removeAllDynamicShortcuts();
            }
        }
    }

    public static void forwardAddressSelected(ru.zenrenix.taxophone.view.activities.MainActivity activity, String address) {
        activity.onAddressSelected(address);
    }

    private void onCrewTypeChanged(CrewType crewType) {
        if (crewType != null && !RouteManager.getInstance().isRouteEmpty() && !JaldaToService.getInstance().areDestinationsEnabled()) {
            // The snackbar is shown only when the crew type id actually changes. The current type
            // is always re-read from the cache, not taken from the argument.
            if (currentCrewType != null && !currentCrewType.getCrewTypeId().equals(crewType.getCrewTypeId())) {
                showSnackbar(rootLayout);
            }
        }
        this.currentCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
    }

    private void refreshPin() {
        if (pinView != null) {
            pinView.refresh();
        }
    }

    private static v_2 createDeviceObservable(DeviceInfo deviceInfo) {
        return OrderProvider.getInstance().loadOrderFirst().C(f9.a_2.b());
    }

    private void showCrewSelectDialog(int crewId) {
        // Ids of 0 or less are ignored. The dialog is shown only when the crew is found, but the
        // field is replaced in either case.
        if (crewId > 0) {
            crewSelectDialog = new SuggestView();
            crewSelectDialog.setListener(this);

            CrewInfo crewInfo = CrewsManager.getInstance().findCrewAt(crewId);
            if (crewInfo != null) {
                crewSelectDialog.setCrewInfo(crewInfo);

                crewSelectDialog.show(getSupportFragmentManager(), CREW_SELECT_DIALOG_TAG);
            }
        }
    }

    private void updateAddressTypeToSelect() {
        // Departure is selected by moving the map only on the nothing-selected and pre-screen
        // screens; any other screen, or a null menu, selects arrival.
        if (mainMenu != null && (mainMenu.getDisplayingType() == OrderScreen.NOTHING_SELECTED || mainMenu.getDisplayingType() == OrderScreen.PRE_SCREEN)) {
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(AddressFocus.DEPARTURE);
            }
        } else {
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(AddressFocus.ARRIVAL);
            }
        }
    }

    public static boolean checkSilentError(ru.zenrenix.taxophone.view.activities.MainActivity activity, Throwable error) {
        return isSilentError(activity, error);
    }

    public static void forwardMetadata(MainActivity activity, HashMap<String, String> metadata) {
        activity.applyMetadata(metadata);
    }

    private void onDataLoaded(Customization customization, BradaDexTimestamped bradaDex, Boolean loaded) {
        boolean customValid = CacheableData.isCachedDataValid(customization);
        boolean taxiValid = CacheableData.isCachedDataValid(bradaDex);

        // The network error dialog is shown when loaded is null or false, and also when the work
        // status is anything other than Ok. It is skipped only when both cached objects are
        // invalid, or when the status is Ok.
        if (loaded != null && loaded) {
            // Returns silently on invalid cached data, and no dialog is shown. This check must
            // come before getWorkStatus, which would otherwise read an invalid customization.
            if (!customValid || !taxiValid) {
                return;
            }

            boolean isAvailable = customization.getWorkStatus() == Customization.WorkStatus.Ok;

            if (isAvailable) {
                // When the work status is Ok, the only remaining check is the version; the method
                // returns whether or not the deprecated-version dialog is shown.
                boolean requiresUpdate = !InitialDataLoader.getInstance().isAppVersionSupported(getApplicationContext());

                if (requiresUpdate) {
                    showDeprecatedVersionDialog();
                }
                return;
            }
        }

        showNetworkErrorDialog(this);
    }

    private boolean isServiceEnabled() {
        return PushProvider.getInstance().isActive();
    }

    private void redrawPin() {
        pinView.refresh();
    }

    private void handleOrderCreatingResponse(OrderForCreatingResponse orderForCreatingResponse) throws OrderForCreatingResponse.CancelException, OrderForCreatingResponse.RouteException, OrderForCreatingResponse.FundsException {
        // The progress dialog is hidden before any branch runs, so it is closed both on a normal
        // return and when one of the exceptions is thrown.
        showProgressDialog(false, null);

        int responseCode = orderForCreatingResponse.code;

        // Response codes are checked in sequence: 135 stores the response and throws
        // RouteException, 140 and 122 both show the insufficient-funds dialog and throw
        // FundsException, and 112 shows the cannot-cancel dialog and throws CancelException. Any
        // other code returns normally, so the caller treats it as success.
        if (responseCode == 135) {
            OrderProvider.getInstance().setCreatingResponse(orderForCreatingResponse);
            if (mapView != null) {
                mapView.refresh();
            }

            // RouteException carries the data payload only when route info is present; otherwise
            // it gets just the message. When data is null the method returns without throwing,
            // even though the creating response has already been stored.
            if (orderForCreatingResponse.data != null && orderForCreatingResponse.data.getRouteInfo() != null) {
                throw new OrderForCreatingResponse.RouteException(orderForCreatingResponse.data.message, orderForCreatingResponse.data);
            } else if (orderForCreatingResponse.data != null) {
                throw new OrderForCreatingResponse.RouteException(orderForCreatingResponse.data.message);
            }
        } else if (responseCode == 140) {
            // Codes 140 and 122 differ only in the first flag passed to the funds dialog: true for
            // 140, false for 122.
            boolean creditFlag = true;
            showInsufficientFundsDialog(creditFlag, isCanRefillByCard(), false, createFundsListener());
            throw new OrderForCreatingResponse.FundsException();
        } else if (responseCode == 122) {
            boolean creditFlag = false;
            showInsufficientFundsDialog(creditFlag, isCanRefillByCard(), false, createFundsListener());
            throw new OrderForCreatingResponse.FundsException();
        } else if (responseCode == 112) {
            showCannotCancelDialog();
            throw new OrderForCreatingResponse.CancelException();
        }
    }

}
