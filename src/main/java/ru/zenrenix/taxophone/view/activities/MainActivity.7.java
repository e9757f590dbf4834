package ru.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import analytics.AnalyticsManager;
import auth.AuthManager;
import city.CityResolver;
import client.ClientInfoManager;
import com.google.gson.Gson;
import company.TaxiCompanyProvider;
import config.GuidesConfig;
import cost.CostResult;
import cost.CostState;
import app.crews.CrewsManager;
import app.tracking.CrewTypesCache;
import dialogs.ConfirmDialog;
import events.AddressEventSubject;
import app.format.PhoneUtils;
import app.format.UrlOpener;
import logging.Logger;
import mainthread.MainScheduler;
import app.location.MapSettings;
import app.map.model.AddressFocus;
import app.map.model.MapLayer;
import app.map.model.MapMarkerDescriptor;
import app.map.model.OrderScreen;
import app.order.OrderProvider;
import dialogs.AddressSelectListener;
import dialogs.OrderListener;
import dialogs.SuggestView;
import app.orders2.PaymentController;
import push.PushProvider;
import app.crew.RoadEventsManager;
import route.RouteManager;
import rx.DisposableGroup;
import rx.DisposableHandle;
import schedulers.IoScheduler;
import settings.AppSettings;
import app.transport.special.JaldaToService;
import ui.BaseView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.TabsAndButtonView;
import ru.zenrenix.taxophone.view.view.map.maps.MapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuActions, MapView.MapViewListener,
        MapViewTouchableLayer.TouchListener, AddressSelectListener.Listener, BaseView, SuggestView.Listener,
        OrderListener.Listener, CrewTypesSwitch.SwitchListener {

    private View allCrewsTileView;

    private boolean isCreatingAddress;

    private MapView mapView;

    private MapViewTouchableLayer touchLayer;
    MainMenuView mainActivityView;

    private CrewTypesSwitch crewTypesSwitch;

    private ConstraintLayout bonusesButton;

    private View shortDetailsView;

    private CrewType currentCrew;

    private TextView addressTextView;

    private View arrivalView;

    private TextView availableCrewsCountView;

    private ConstraintLayout bottomLayout;

    private boolean alertShown;

    private PinView pinView;

    private boolean screenBaseWasCreated;

    private Button actionButton;

    private SuggestView suggestView;

    private View busesCrewListButton;

    private ImageView selectCrewTypeButton;

    private boolean menuDisplayed;

    private boolean crewTypeSelected;

    private Handler delayHandler;
    private Runnable delayRunnable;
    private Handler mainHandler;

    private boolean isMapDisplayed;

    private boolean locationReceived;

    private boolean locationHandled;

    private final DisposableGroup disposables = new DisposableGroup();

    private final AddressEventSubject subject = AddressEventSubject.create();

    private void setupScreen() {
        prepareScreen();

        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();

        // Check if the departure address is set
        if (OrderProvider.getInstance().getCurrentOrder().getDepartureAddress() != null &&
                hasDepartureAddress()) {
            if (OrderProvider.getInstance().getCurrentOrder().getDepartureAddress() != null && hasDepartureAddress()) {
                pinView.showAddress(null);
            }
        } else {
            pinView.hideAddressWithListener(false, null);
        }

        // The menu view is attached only if it is not attached yet, so a second setup does not add
        // it twice.
        if (!androidx.core.view.e1_2.S(mainActivityView)) {
            attachView(R.id.main_activity_view_container, mainActivityView);
        }

        hideCrewPanels();
        initCrewsButton();

        updateBottomPanel();
        updateMapState();

        // Clear the saved address selection
        provider.setSelectedAddress(null);
        provider.setAddressType(null);
    }

    private static CostResult subscribeOrderBundle(JaldaToService service, CreateOrderBundleResponse response) {
        // The response parameter is unused; the list is loaded on the IO scheduler.
        return service.loadOrdersListAsync().subscribeOn(IoScheduler.get());
    }

    /**
     * Applies the selected crew type
     */
    private void updateCrewType() {
        final CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        // The selected type may be null and is passed on as is.
        onCrewTypeChanged(crewType);
    }

    private void clearGuidesState() {
        // Guides start only when they are enabled and also due to be shown.
        if (GuidesConfig.getInstance().isGuidesEnabled() && GuidesConfig.getInstance().shouldShowGuides()) {
            // The lock is on the class, so concurrent instances run this block one at a time. The
            // map is destroyed before the guides screen starts.
            synchronized (MainActivity.class) {
                if (mapView != null) {
                    mapView.onDestroy();
                }
                GuidesActivity.start(this, true);
                AnalyticsManager.getInstance().trackRideStart();
            }
        }
    }

    @Override
    public void hideActionButton() {
        actionButton.setVisibility(View.GONE);
    }

    public void restoreCreatingAddress() {
        PushProvider.getInstance().clearAll();

        AddressBeforeCreating addressBeforeCreating = OrderProvider.getInstance().getAddressBeforeCreating();
        // Nothing is restarted when no address was saved before creation, but the creating flag is
        // still cleared and pushes are still cleared.
        if (addressBeforeCreating != null) {
            // Convert the object to JSON for passing as a string parameter
            Gson gson = new Gson();
            String addressJson = gson.toJson(addressBeforeCreating);

            // The saved address travels as a JSON string in the restart message.
            restartWithMessage(addressJson);
        }

        isCreatingAddress = false;
    }

    protected void showSpTransUnavailableDialog() {
        // alertShown is set before the dialog is built and is not cleared here, so the dialog
        // appears at most once for as long as the flag stays true.
        if (!alertShown) {
            alertShown = true;

            // Not cancelable by the user; the only button asks to repeat the request.
            new ConfirmDialog.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.sp_trans_unavailable_msg)
                    .setPositiveButton(R.string.sp_trans_unavailable_try_again_msg, this::onRepeatRequested)
                    .setCancelable(false)
                    .setOnCancelListener(this::clearOrderUpdateFlag)
                    .show(ConfirmDialog.AlertDialogBuilder.defaultOptions());
        }
    }

    @Override
    public void resetRoute() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    @Override
    public void onMarkerClick(MapMarkerDescriptor descriptor) {
        // Ignore clicks without a marker or without the menu view
        if (descriptor == null || mainActivityView == null) {
            return;
        }

        Integer markerType = descriptor.getMarkerType();
        if (markerType == null) {
            return;
        }

        // Positive marker types are crews shown on the map
        if (markerType.intValue() > 0 && canShowCrews() && !OrderProvider.getInstance().isOrderPrior()) {
            // Pending requests are cancelled before the dialog opens, so a late response does not
            // overwrite the selection.
            cancelPendingRequests();
            showCrewSelectDialog(markerType);

            Bundle params = new Bundle();

            AnalyticsManager.getInstance().trackCustomEvent("on_main_crew_select_on_map", params);
        } else {
            switch (markerType.intValue()) {
                // Departure address marker
                case -100:
                    // Ignore clicks if the route is active
                    if (RouteManager.getInstance().isRouteActive()) {
                        return;
                    }

                    expandDrawer();
                    mainActivityView.showDepartureOptions();

                    AnalyticsManager.getInstance().trackTariffSelected();

                    Bundle params2 = new Bundle();
                    AnalyticsManager.getInstance().trackCustomEvent("on_departure_marker_click", params2);

                    break;

                // Arrival address marker
                case -101:
                    // Ignore clicks if the route is active
                    if (RouteManager.getInstance().isRouteActive()) {
                        return;
                    }

                    // The index of the tapped arrival address is stored before the arrival marker
                    // is reset and the options panel opens.
                    int index = findAddressIndex(descriptor);

                    OrderProvider.getInstance().setCurrentRating(index);

                    resetArrivalMarker();

                    mainActivityView.showArrivalOptions();

                    AnalyticsManager.getInstance().trackLogout();

                    Bundle params = new Bundle();
                    AnalyticsManager.getInstance().trackCustomEvent("on_arrival_marker_click", params);

                    break;

                // Stop address marker
                case -103:
                    // Ignore clicks if the route is active
                    if (RouteManager.getInstance().isRouteActive()) {
                        return;
                    }

                    removeAddressAtPoint(descriptor);

                    mainActivityView.showStopOptions();

                    AnalyticsManager.getInstance().trackProfileClosed();

                    Bundle params3 = new Bundle();
                    AnalyticsManager.getInstance().trackCustomEvent("on_stop_marker_click", params3);

                    break;

                case -108:
                    onStopSelected(descriptor);

                    break;

                case -105:
                    // The road event dialog opens only while the road events cache is valid; other
                    // taps on this marker are ignored.
                    if (RoadEventsManager.getInstance().isCacheValid()) {
                        showRoadEventDialog(descriptor);
                    }

                    break;
            }
        }
    }

    @Override
    public void hideCrewGroups() {
        // Both views are required; after this check they are non-null for the rest of the method.
        if (mainActivityView == null || mapView == null)
            return;

        if (mainActivityView.getPreviousDisplayingType() == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED) {
            mainActivityView.setNeedToLoadRouteTransport(false);
        }

        if (mainActivityView != null) {
            int addressesCount = OrderProvider.getInstance().getCurrentOrder().getAddressesCount();
            final boolean hasAssignedCrew = OrderProvider.getInstance().hasCrewAssigned();
            final boolean indeterminateCostEnabled = OrderProvider.getInstance().isIndeterminateCostEnabled();
            // The indeterminate cost state needs the feature enabled and also at least one address
            // or an assigned crew. For example, with 0 addresses and no crew it stays off.
            mainActivityView.setIndeterminateCostState(indeterminateCostEnabled && (addressesCount >= 1 || hasAssignedCrew));
            mainActivityView.refreshViews();
        }

        // Fit the map's bottom padding to the menu height
        if (mapView != null && mainActivityView != null) {
            // The map's bottom padding follows the menu height, so markers are not hidden behind
            // the menu.
            mapView.setBottomPadding(mainActivityView.getChildViewsHeight());
        }

        if (OrderProvider.getInstance().isPinSelectionEnabled()) {
            // Pin selection focuses departure only on the departure, nothing-selected and
            // pre-screen states; every other screen moves the pin to arrival.
            if (mainActivityView.getDisplayingType() != OrderScreen.SELECTING_DEPARTURE_ADDRESS &&
                    mainActivityView.getDisplayingType() != OrderScreen.NOTHING_SELECTED &&
                    mainActivityView.getDisplayingType() != OrderScreen.PRE_SCREEN) {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(AddressFocus.ARRIVAL);
                    mapView.focusAddress(AddressFocus.ARRIVAL);
                }
            } else {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(AddressFocus.DEPARTURE);
                    mapView.focusAddress(AddressFocus.DEPARTURE);
                }
            }
        }

        if (mapView != null) {
            // Crews are drawn only while the route is neither active nor ready.
            if (!RouteManager.getInstance().isRouteActive() && !RouteManager.getInstance().isRouteReady()) {
                // Show crews on the main screen
                mapView.setMarkersDisplayingType(MapLayer.MAIN_SCREEN_CREWS);
            } else {
                // Show only stops, buses, and addresses
                mapView.setMarkersDisplayingType(MapLayer.STOPS_BUSES_ADDRESSES);
            }

            mapView.updateMarkers();
            mapView.refresh();

            touchLayer.setMapUserInteractionEnabled(true);
        }

        // Show bottomLayout if setting is enabled and buses are not selected
        if (bottomLayout != null) {
            if (AppSettings.getInstance().isEnabled() && !CrewTypesCache.getInstance().isBusesSelected()) {
                ViewTransitions.fadeVisibility(bottomLayout, true, null);
            }
        }

        if (arrivalView != null && isOrderPanelVisible()) {
            arrivalView.setVisibility(View.VISIBLE);
        }

        if (pinView != null) {
            // The pin point depends on the result of updateCache(true); a pending special
            // transport request is reset only on the true branch.
            if (MapSettings.getInstance().updateCache(true)) {
                pinView.setPoint(0);

                if (JaldaToService.getInstance().isRequestPending()) {
                    pinView.resetRequest();
                }
            } else {
                pinView.setPoint(4);
            }

            pinView.refresh();
        }

        updatePinVisibility();

        if (addressTextView != null) {
            if (TextUtils.isEmpty(addressTextView.getText())) {
                updateBottomPanel();
            }
        }

        updateBottomLayout();

        // With special transport selected, subscriptions and scheduled work are stopped. Otherwise
        // the order state is refreshed, and bonus cards are subscribed only when crews may be
        // shown.
        if (JaldaToService.getInstance().isJaldaToSelected()) {
            disposeSubscriptions();
            cancelScheduled();
        } else {
            updateOrderState();
            if (canShowCrews()) {
                cancelScheduled();
                subscribeBonusCards();
            }
        }

        // The pin is faded only when its visibility differs from the wanted state, and it is never
        // shown for buses.
        if (!OrderProvider.getInstance().isPinSelectionEnabled()) {
            if (pinView.getVisibility() == View.VISIBLE) {
                ViewTransitions.fadeVisibility(pinView, false, null);
            }
        } else {
            if (pinView.getVisibility() != View.VISIBLE) {
                // Do not show the pin for buses
                if (!CrewTypesCache.getInstance().isBusesSelected()) {
                    ViewTransitions.fadeVisibility(pinView, true, null);
                }
            }
        }

        updateBonusesBlock();
    }

    @Override
    public void hidePin() {
        ViewTransitions.fadeVisibility(pinView, false, null);
    }

    @Override
    protected void onLocationResolutionRequired() {
        if (isActive()) {
            hideAddressPanel(true);
            // For buses, resolving the location also emits TRUE on the address event subject.
            if (CrewTypesCache.getInstance().isBusesSelected()) {
                subject.onNext(Boolean.TRUE);
            }
        }
    }

    @Override
    public void openPaymentScreen() {
        // Runs only when the saved address type is departure.
        if (SavedAddressesProvider.getInstance().getAddressType() == AddressFocus.DEPARTURE) {
            subscribeToTimeZone();
        }
    }

    @Override
    public void closeDetails() {
        // Actions stay disabled until the departure check calls back; onChecksCancelled and
        // onAgreementDeclined enable them again.
        mainActivityView.setActionsEnabled(false);

        checkDepartureAddress(this::onDepartureChecked);
    }

    public void cancelPendingRunnable() {
        // Both references are cleared after removal, so a second call does nothing.
        if (delayHandler != null && delayRunnable != null) {
            delayHandler.removeCallbacks(delayRunnable);

            delayHandler = null;
            delayRunnable = null;
        }
    }

    @Override
    public void onConfirmUpdate() {
        PackageManager pm = getApplicationContext().getPackageManager();
        Uri uri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity returns null when no app can handle the market: URI. In that case the
        // error dialog is shown, but only while the activity is active.
        if (intent.resolveActivity(pm) != null) {
            startActivity(intent);

            // Finishing is posted to the main looper instead of called inline, so the store
            // activity starts before this one closes.
            new Handler(Looper.getMainLooper()).post(this::finishWithResult);
        } else {
            if (isActive()) {
                showErrorDialog(contentLayout, R.string.play_market_not_exists_error_msg, true);
            }
        }
    }

    @Override
    public void refreshMapView() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    @Override
    public void copyInfoToClipboard() {
        String text = TaxiCompanyProvider.getInstance().getInfoText();
        // An empty info text copies nothing and leaves the activity open.
        if (!TextUtils.isEmpty(text)) {
            PhoneUtils.copyToClipboard(this, text);
            finishWithResult();
        }
    }

    @Override
    public void refreshStops() {
        OrderProvider provider = OrderProvider.getInstance();
        // The current order is saved as a template before the current orders screen opens.
        provider.saveTemplate();

        CurrentOrdersActivity.launch(this, getListType());
    }

    @Override
    public void onLocationReceived() {
        locationReceived = true;

        // Runs at most once per activity: locationHandled is set only after a non-null location is
        // taken, and the request flag is cleared first, so a later callback without a new request
        // does nothing.
        if (!locationHandled && !OrderProvider.getInstance().isGoodsPending()) {
            CityResolver resolver = CityResolver.getInstance();
            if (resolver.isLocationRequested()) {
                resolver.setLocationRequested(false);
                Location location = resolver.getLastLocation();
                if (location != null) {
                    MapGeoPosition position = new MapGeoPosition(location.getLatitude(), location.getLongitude());

                    // Set before the move or geocode is scheduled, so a callback that arrives
                    // while the delayed move is pending is ignored.
                    locationHandled = true;

                    resolver.setLocationRequested(false);

                    if (isYandexMapSelected()) {
                        Handler handler = new Handler();
                        // On the Yandex map the move is delayed by 500 ms on this thread's looper,
                        // not run at once. Other maps geocode the position straight away instead
                        // of moving the camera.
                        handler.postDelayed(() -> moveToPosition(position), 500L);
                    } else {
                        geocodeCurrentPosition(position);
                    }
                }
            }
        }
    }

    @Override
    public void animateCardTransition(View anchor1, View shadow1, View anchor2, View[] extras, int duration, int delay, PropertyAnimation.EndListener callback) {
        final CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        // Card, fade and group animations are skipped for bus crew types and when no crew type is
        // selected. In those cases the end callback passed in is not invoked here.
        if (crewType != null && !crewType.isBusType()) {
            ViewAnimUtils.animateCardTransition(
                    anchor1,
                    shadow1,
                    anchor2,
                    extras,
                    bottomLayout,
                    duration,
                    delay,
                    ViewAnimUtils.combineHeights(
                            ViewAnimUtils.measureHeight(mainActivityView.getTabsAndButtonView().getAdditionalGroup()),
                            mainActivityView.getCrewTypeViewHeight(),
                            0
                    ),
                    wrapAnimationCallback(callback)
            );
        }
    }

    @Override
    public void refreshOrderState() {
        resetSessionAndRestart();
    }

    @Override
    public void refreshMenu() {
        mainActivityView.refreshMenu();
    }

    @Override
    public void refreshBonuses() {
        updateBonusesBlock();
    }

    @Override
    public void hideTransportList() {
        if (mainActivityView != null) {
            OrderProvider.getInstance().clearTrack();

            // Uses mapView without its own null check and relies on it existing whenever the menu
            // view exists.
            mapView.setAddressTypeToSelectByMoving(AddressFocus.DEPARTURE);
            mapView.refresh();
        }

        if (mainActivityView != null) {
            mainActivityView.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainActivityView.refreshMenu();
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }

        // Select departure address
        selectAddressType(AddressFocus.DEPARTURE);

        updatePinVisibility();
        updateBottomLayout();

        // Departure focus, pin and bottom layout are reset before the pre screen is reported
        // ready.
        onPreScreenReady();
    }

    public void showTransportList() {
        if (mainActivityView != null) {
            mainActivityView.onCrewTypesShown();
        }
    }

    @Override
    public void showArrivalSelection() {
        mainActivityView.setDisplayingType(OrderScreen.SELECTING_ARRIVAL_ADDRESS);
        mainActivityView.refreshMenu();
    }

    @Override
    public void onPlaceholder() {
    }

    @Override
    public void animateAdditionalGroup(TabsAndButtonView tabsView) {
        final CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        // Skip action for buses
        if (crewType != null && !crewType.isBusType()) {
            ViewAnimUtils.animateAdditionalGroup(
                    tabsView,
                    bottomLayout,
                    ViewAnimUtils.combineHeights(
                            ViewAnimUtils.measureHeight(tabsView.getAdditionalGroup()),
                            mainActivityView.getCrewTypeViewHeight(),
                            0
                    )
            );
        }
    }

    @Override
    protected void onAgreementDeclined() {
        if (mainActivityView != null) {
            mainActivityView.setActionsEnabled(true);
        }
    }

    public void showTabsView() {
        if (mainActivityView != null) {
            mainActivityView.showTabs();
        }
    }

    @Override
    public void refreshCrewGroups() {
        if (mapView != null && mainActivityView != null) {
            mapView.setBottomPadding(mainActivityView.getChildViewsHeight());
            mapView.refresh();
        }
    }

    @Override
    public void onChecksCancelled() {
        mainActivityView.setActionsEnabled(true);
    }

    @Override
    public void animateFadeTransition(View anchor1, View shadow1, View anchor2, View[] extras, int duration, PropertyAnimation.EndListener callback) {
        final CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        // Skip action for buses
        if (crewType != null && !crewType.isBusType()) {
            ViewAnimUtils.animateFadeTransition(
                    anchor1,
                    shadow1,
                    anchor2,
                    extras,
                    bottomLayout,
                    mainActivityView.getMenuTabsAndButtonView(),
                    duration,
                    ViewAnimUtils.combineHeights(
                            ViewAnimUtils.measureHeight(mainActivityView.getTabsAndButtonView().getAdditionalGroup()),
                            mainActivityView.getCrewTypeViewHeight(),
                            0
                    ),
                    wrapAnimationCallback(callback)
            );
        }
    }

    @Override
    public void hideBottomPanel() {
        if (AuthManager.getInstance().isAuthorized()) {
            ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
            if (clientInfo != null && clientInfo.isUseRouteTransport()) {
                final RouteManager routeManager = RouteManager.getInstance();

                showRouteTransportLoading();

                // Earlier subscriptions are disposed and the crew cache is reset before a new
                // chain starts, so two crew streams never feed the screen at once.
                disposeSubscriptions();

                CrewsManager.getInstance().reset();
                // Each new crew list waits 500 ms of quiet (debounce) before costs are worked out,
                // so a burst of map updates causes one recalculation. The filter then runs on the
                // main scheduler and only lets through crew types for which isCrewTypeChanged
                // holds; later steps go back to IO, and results and errors arrive on the main
                // scheduler.
                DisposableHandle handle = CrewsManager.getInstance().observeCrews()
                        .flatMapResult(crews -> toCostResult(routeManager, (List) crews))
                        .subscribeOn(IoScheduler.get())
                        .debounce(500L, TimeUnit.MILLISECONDS)
                        .observeOn(MainScheduler.get())

                        // Check if the crew type is changed
                        .filter(crewType -> isCrewTypeChanged(this, ((Integer) crewType).intValue()))
                        .continueOn(IoScheduler.get())
                        .flatMapState(requestedCrew -> toCostStateById(routeManager, (Integer) requestedCrew))
                        .flatMapState(crews -> toCostStateList(routeManager, (List) crews))
                        .flatMapState(crews -> toCostState(routeManager, (List) crews))
                        .deliverOn(MainScheduler.get())
                        .subscribe(crews -> onCrewOrdersLoaded(this, routeManager, (List) crews),
                                throwable -> onCrewsLoadError(this, (Throwable) throwable));

                // The handle goes into the shared group so that disposeSubscriptions can stop this
                // chain when the crew type or mode changes.
                disposables.add(handle);
            }
        }
    }

    @Override
    public void selectAddress(AddressFocus type, String pointName) {
        // True only for a non-departure address with an empty point name; any departure address,
        // or a named point, clears the flag.
        crewTypeSelected = (type != AddressFocus.DEPARTURE && TextUtils.isEmpty(pointName));
    }

    @Override
    public void applyBottomMargin() {
        ViewTransitions.setBottomMargin(
                bottomLayout, calculateBottomMargin()
        );

        setAvailableCrewsMargin(calculateBottomMargin());
        hideAllPanels(true);
    }

    @Override
    public void onAddressIndexChanged(AddressIndex addressIndex) {
        if (mainActivityView != null) {
            mainActivityView.setAddressIndex(addressIndex);
        }
    }

    @Override
    public void hideSearch() {
        resetSearchState();
    }

    @Override
    public void setBottomLayoutVisible(boolean visible) {
        // Non-short-circuit AND: both sides are always evaluated. The layout is shown only when
        // the caller asks for it and pin selection is enabled; either one false gives GONE.
        final boolean shown = visible & OrderProvider.getInstance().isPinSelectionEnabled();
        bottomLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onAuctionPriceOutOfRange() {
        if (mainActivityView != null) {
            mainActivityView.setDisplayingType(OrderScreen.AUCTION);
            mainActivityView.refreshMenu();
        }
    }

    @Override
    public void resetCrewTypes() {

        if (pinView != null) {
            // The pin point depends on whether the user is not authorized.
            pinView.updatePinPoint(!AuthManager.getInstance().isAuthorized());
        }

        // Trigger a map refresh when the crew type changes
        if (mapView != null) {
            mapView.refresh();

            if (RouteManager.getInstance().isRouteActive()) {
                mapView.setTouchedByUser(false);
            }
        }

        final CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();

        // Delivery and partner types outside a super group show the pin and bottom layout and drop
        // the current track.
        if (crewType != null
                && !crewType.isInSuperGroup()
                && (crewType.isDeliveryType() || crewType.isPartnerType())) {
            if (pinView != null) {
                ViewTransitions.fadeVisibility(pinView, true, this::setNothingSelectedState);
            }

            if (bottomLayout != null) {
                ViewTransitions.fadeVisibility(bottomLayout, true, null);
            }

            OrderProvider.getInstance().clearTrack();

            if (mapView != null) {
                mapView.refresh();
            }
        }

        // Bus types start the automatic order and hide bonuses. Other types stop subscriptions and
        // show bonuses only when they are available.
        if (crewType != null && crewType.isBusType()) {
            startAutoOrder();

            ViewTransitions.fadeVisibility(bonusesButton, false, null);
        } else {
            disposeSubscriptions();

            if (isBonusAvailable()) {
                ViewTransitions.fadeVisibility(bonusesButton, true, null);
            }
        }

        if (mapView != null) {
            mapView.refresh();
        }

        // Special transport hides the arrival view and forces the auction off with a price of 0.0.
        if (JaldaToService.getInstance().isJaldaToSelected()) {
            ViewTransitions.fadeVisibility(arrivalView, false, null);

            OrderProvider.getInstance().clearTrack();

            if (pinView != null) {
                ViewTransitions.fadeVisibility(pinView, true, this::setNothingSelectedState);
            }

            if (bottomLayout != null) {
                ViewTransitions.fadeVisibility(bottomLayout, true, null);
            }

            disposeSubscriptions();
            cancelScheduled();

            if (mapView != null) {
                mapView.refresh();
            }

            // Reset prices
            PaymentController.getInstance().setAuctionEnabled(false);
            PaymentController.getInstance().setAuctionPrice(0.0);

            if (mainActivityView != null) {
                mainActivityView.resetAuctionPrice();
            }
        } else {
            boolean needShowCrewSelButton;

            // Hide the button for delivery and partner tabs
            if (crewType != null && (crewType.isDeliveryType() || crewType.isPartnerType())) {
                needShowCrewSelButton = false;
            } else {
                // The crew select button needs crews to be allowed, no active or creating order,
                // and a non-bus type.
                needShowCrewSelButton = canShowCrews() && !hasActiveOrder() && !isOrderCreating() && crewType != null && !crewType.isBusType();
            }

            if (needShowCrewSelButton) {
                ViewTransitions.fadeVisibility(arrivalView, true, null);
            } else {
                ViewTransitions.fadeVisibility(arrivalView, false, null);
            }

            disposeSubscriptions();
            cancelScheduled();
            handleFirstLaunch();

            updateOrderState();

            // Auction values are reset when no type is selected or the type does not allow auction
            // orders, so a previous auction price is not carried over.
            if (crewType == null || !crewType.canUseAuctionOrders()) {
                // Reset prices in the payment controller
                PaymentController.getInstance().setAuctionEnabled(false);
                PaymentController.getInstance().setAuctionPrice(0.0);

                if (mainActivityView != null) {
                    mainActivityView.resetAuctionPrice();
                }
            }
        }

        // Update shortcuts for a new crew type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcuts();
        }

        // Read again from the cache after the steps above, instead of reusing the local crewType.
        currentCrew = CrewTypesCache.getInstance().getSelectedCrewType();

        if (mainActivityView != null && mainActivityView.isOrderPanelOpened()) {
            refreshOrderPanel();
        }

        // The switch is updated only while it is visible and the selected type is not a bus.
        if (crewTypesSwitch != null && crewType != null && !crewType.isBusType()) {
            if (crewTypesSwitch.getVisibility() == View.VISIBLE) {
                updateCrewTypesSwitch();
            }
        }
    }

    @Override
    protected void onEntranceRequiredConfirmed() {
        if (mainActivityView != null) {
            mainActivityView.hideEntrancePanel();

            mainActivityView.updatePanels();
        }
    }

    @Override
    protected void onAgreementAccepted() {
        final CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();

        // The outer check already requires a non-empty offer URL, so the else branch below is not
        // reached from this path.
        if (mainActivityView != null &&
                crewType != null &&
                crewType.isUseClientAgreement() &&
                crewType.getAgreementOfferUrl() != null &&
                !crewType.getAgreementOfferUrl().isEmpty()) {
            final String offerUrl = crewType.getAgreementOfferUrl();
            if (offerUrl != null && !offerUrl.isEmpty()) {
                UrlOpener.openUrl(this, offerUrl, Logger.get());
            } else {
                showErrorMessage(R.string.download_agreement_error);
            }

        }
    }

    /**
     * The scale animation runs 250 ms from the current scale to 1 or 0; it does not change
     * visibility.
     */
    public void animateScale(View view, boolean visible) {
        view.animate()
                .scaleX(visible ? 1f : 0f)
                .scaleY(visible ? 1f : 0f)
                .setDuration(250L);
    }

    @Override
    public void setCrewsEnabled(boolean enabled) {

        // The arrival view can be shown only when crews may be shown and special transport is off;
        // it then also needs enabled and a visible order panel.
        if (canShowCrews() && !JaldaToService.getInstance().isJaldaToSelected()) {
            if (arrivalView != null) {
                arrivalView.setVisibility(enabled && isOrderPanelVisible() ? View.VISIBLE : View.GONE);
            }
        } else {
            if (arrivalView != null) {
                arrivalView.setVisibility(View.GONE);
            }
        }
    }
}
