package ru.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.location.Location;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.List;

import auth.AuthManager;
import background.BackgroundSchedulers;
import tellato.VtmSelector;
import clients.ClientInfoManager;
import contracts.BaseView;
import app.crews.CrewsManager;
import app.tracking.CrewTypesCache;
import dialogs.AddressSelectListener;
import dialogs.ErrorDialog;
import dialogs.SuggestView;
import location.LocationProvider;
import logging.AppLogger;
import mainthread.MainThreadSchedulers;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import app.promotion.PromotionFacade;
import push.PushProvider;
import reactive.Subscription;
import reactive.SubscriptionSet;
import route.RouteManager;
import settings.AppSettings;
import app.map.model.AddressFocus;
import app.map.model.MapLayer;
import app.map.model.OrderScreen;
import app.map.model.OrderStep;
import app.transport.special.JaldaToService;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

public class MainActivity extends OrderChecksActivity
        implements MainMenuView.MainMenuActions,
        MapViewBase.MapViewListener,
        MapViewTouchableLayer.TouchListener,
        AddressSelectListener.Listener,
        BaseView,
        SuggestView.Listener, ErrorDialog.Listener, CrewTypesSwitch.SwitchListener {

    private static boolean restartPending;

    private static RouteInfo lastRouteInfo;

    private MapViewBase mapView;
    MainMenuView mainMenu;
    private CrewTypesSwitch crewTypesSwitch;
    private ConstraintLayout bonusesButton;
    private View bottomPanel;
    private CrewType currentCrewType;
    private Handler cityHandler;
    private View arrivalView;
    private Runnable cityRunnable;
    private ConstraintLayout bottomLayout;
    private PinView pinView;

    /**
     * Завершён ли начальный цикл загрузки после cold start.
     */
    private boolean initialLoadDone;

    private Button actionButton;
    private Handler handler;
    private Runnable mainRunnable;
    private boolean pinAwaitingSettle;
    private boolean isResumed;
    private Subscription listSubscription;
    private Handler longPressHandler;
    private Runnable longPressRunnable;
    private Subscription costRefreshDisposable;
    private boolean addressMissing;
    private Handler menuHandler;
    private Runnable menuRunnable;
    private Handler delayHandler;
    private Runnable delayRunnable;
    private Handler delayHandler2;
    private Handler delayedHandler;
    private Runnable delayedRunnable;
    private boolean cityCirclePending;
    private boolean cityCircleShown;

    private final SubscriptionSet disposables5 = new SubscriptionSet();

    @Override
    protected void refreshMenuContent() {
        if (mainMenu != null) {
            mainMenu.refreshContent();
        }
    }

    @Override
    public void onPaymentsChanged() {
        super.onPaymentsChanged();
    }

    @Override
    public void updateArrivalViewVisibility() {
        if (arrivalView != null && !isArrivalSelecting()) {
            boolean shouldShow = isOrderPanelVisible();
            arrivalView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showPaymentOptions() {
        super.showPaymentOptions();
        if (mainMenu != null) {
            mainMenu.setState(OrderStep.SELECTING_PAYMENT_OPTIONS);
        }
    }

    @Override
    public void onTap(MotionEvent event) {
        // Imitates a tap: the same event is dispatched as a press and then as a release.
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchTouch(event);
        event.setAction(MotionEvent.ACTION_UP);
        dispatchTouch(event);
    }

    @Override
    public void onPhoneConfirmed() {
        if (rootLayout != null) {
            hideKeyboard(rootLayout);
        }
        if (mainMenu != null) {
            mainMenu.showPreviousState();
        }
    }

    @Override
    public void onShowMessage(int messageId) {
        showMessage(rootLayout, messageId, false);
    }

    @Override
    public void onEntranceRequired() {
        onEntranceRequiredConfirmed();
    }

    @Override
    public boolean checkEmailForPayment() {
        if (hasEmail()) {
            return true;
        }
        ErrorDialog.ErrorType errorType = ErrorDialog.ErrorType.NO_MAIL_ERROR;
        ErrorDialog dialog = new ErrorDialog(errorType);
        dialog.bindActivity(this);
        dialog.show(getSupportFragmentManager(), null, this);
        return false;
    }

    @Override
    public void showAddingPhone() {
        if (rootLayout != null) {
            hideKeyboard(rootLayout);
        }
        if (mainMenu != null) {
            mainMenu.setState(OrderStep.ADDING_PHONE);
        }
    }

    public void animatePanels(boolean show) {
        // Needs every panel view to be non-null; nothing is checked. Only the panels already
        // visible are animated.
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            animateScale(bottomLayout, show);
        }
        if (menuButton.getVisibility() == View.VISIBLE) {
            animateScale(menuButton, show);
        }
        if (bottomPanel.getVisibility() == View.VISIBLE) {
            animateScale(bottomPanel, show);
        }
        if (arrivalView.getVisibility() == View.VISIBLE) {
            animateScale(arrivalView, show);
        }
        if (crewTypesSwitch.getVisibility() == View.VISIBLE) {
            animateScale(crewTypesSwitch, show);
        }
        if (bonusesButton.getVisibility() == View.VISIBLE) {
            animateScale(bonusesButton, show);
        }
    }

    @Override
    public void onAddCard(String type) {
        AddCardActivity.start(this, type);
    }

    @Override
    public void onSupportClicked() {
        showSupportScreen();
    }

    @Override
    public void onAddArrivalClicked() {
        OrderProvider.getInstance().prepareArrivalAddress();
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressFocus.ARRIVAL);
            mapView.refresh();
        }
        if (pinView != null) {
            pinView.setPoint(1);
        }
        if (mainMenu != null) {
            mainMenu.startArrivalAdding();
        }
    }

    @Override
    protected void showBecomeDriver() {
        if (mainMenu != null) {
            mainMenu.setState(OrderStep.BECOME_DRIVER);
        }
    }

    @Override
    public void onCameraMoveStarted() {
        // Only on the pre-screen, a camera move opens search after 500 ms. Cancelling first and
        // making a new Handler each time means a burst of moves leaves one pending open, timed
        // from the last move.
        if (isPreScreenShown()) {
            cancelPendingRunnable();
            delayHandler = new Handler();
            delayRunnable = this::openSearchAfterDelay;
            delayHandler.postDelayed(delayRunnable, 500L);
        }
    }

    @Override
    public void setCrewTypeSwitch(CrewTypesSwitch.SwitchSelection selection) {
        if (crewTypesSwitch != null && selection != null) {
            crewTypesSwitch.setSelection(selection);
            crewTypesSwitch.refresh();
        }
    }

    @Override
    protected void onDrawerClosed() {
        // Восстанавливаем pin address когда возвращаемся на pre-screen
        if (OrderProvider.getInstance().canUseRoute() && isPreScreenShown()) {
            AddressBeforeCreating departure = OrderProvider.getInstance().getDepartureAddress();
            if (pinView.isAddressHidden() && departure != null && departure.withCoordinates()) {
                pinView.showAddress(this::refreshPinAddress);
            }
        }

        if (mainMenu != null && mainMenu.isDragAtTop()) {
            // Delays mainRunnable by 500 ms after the drawer closes, only when the menu is dragged
            // to the top. onPause removes this callback.
            handler.postDelayed(mainRunnable, 500L);
        }
    }

    @Override
    public void onMapPositionChanged(MapGeoPosition position) {
        // Any map movement hides the address panel. On the pre-screen the pin then shows its
        // address if it is hidden and the menu is not draggable; otherwise it shows request
        // progress.
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            hideAddressPanel(false);
        }

        if (isPreScreenShown()) {
            if (pinView != null && pinView.isAddressHidden() && canShowPinAddress()) {
                pinView.showAddress(this::updatePinForMapMode);
            } else if (pinView != null) {
                pinView.showRequestProgress();
            }
        }

        if (mainMenu != null) {
            mainMenu.postMenuUpdate(false);
        }
    }

    @Override
    public void onFundsDialogResult(boolean itemOk, boolean itemRequested) {
        // itemRequested takes priority over itemOk. When neither is set, the invoice request is
        // reset and the menu returns to payment options.
        if (itemRequested) {
            if (mainMenu == null) return;
            AuthActivity.startWithBackToUserInfo(this, false);
            mainMenu.setState(OrderStep.NOTHING_SELECTED);
            return;
        }

        if (itemOk) {
            // Guards on mapView but then reads mainMenu, so a null menu here throws. An invoice is
            // made only for a known client and a positive amount, so 0 or a negative amount does
            // nothing.
            if (mapView == null) return;
            double amount = mainMenu.getInvoiceRequestValue();
            ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
            if (client != null && amount > 0.0) {
                createInvoice(new CreateInvoiceParam(client.getId(), amount));
            }
            return;
        }

        if (mainMenu == null) return;
        mainMenu.resetInvoiceRequest();
        mainMenu.setState(OrderStep.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    protected void onDrawerOpened() {
        if (!pinView.isAddressHidden()) {
            pinView.hideAddress(false);
        }
    }

    @Override
    public void onResetOrder() {
        // Clears the route in steps: the backup addresses, the route object, its shown flag, then
        // the manager state. The default crew type is reapplied only when both it and the menu
        // exist.
        OrderProvider.getInstance().clearAddressesFromBackup();
        RouteManager.getInstance().setRoute(null);
        RouteManager.getInstance().setRouteShown(false);
        RouteManager.getInstance().clear();

        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
        CrewType crewType = CrewTypesCache.getInstance().getDefaultCrewType(client);
        if (crewType != null && mainMenu != null) {
            showTabsView();
            JaldaToService.getInstance().setDestinationsEnabled(true);
            mainMenu.selectCrewType(crewType);
        }
        if (mapView != null) mapView.setTouchedByUser(false);
        updateBonusesBlock();
    }

    @Override
    public void onMyLocationClicked() {
        Location location = LocationProvider.getInstance().getLastLocation();
        // A coordinate of exactly 0.0 counts as no fix, so a location on the equator or prime
        // meridian is ignored. A new location is requested only when no route is shown.
        if (location != null && location.getLongitude() != 0.0 && location.getLatitude() != 0.0) {
            if (mapView != null) {
                MapGeoPosition position = new MapGeoPosition(location.getLatitude(), location.getLongitude());
                mapView.moveCamera(position, true);
            }
        } else if (!RouteManager.getInstance().isRouteShown()) {
            requestLocation(createLocationListener(), true);
        }
    }

    @Override
    public void openFundsFilling() {
        FundsFillingActivity.start(this, this::onFundsFillingDone);
    }

    @Override
    public void onFundsAmountEntered(double amount) {
        if (!hasEmail()) {
            ErrorDialog.ErrorType errorType = ErrorDialog.ErrorType.NO_MAIL_ERROR;
            ErrorDialog dialog = new ErrorDialog(errorType);
            dialog.bindActivity(this);
            dialog.show(getSupportFragmentManager(), null, this);
        } else {
            ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
            if (client != null && amount > 0.0) {
                createInvoice(new CreateInvoiceParam(client.getId(), amount));
            }
        }
    }

    @Override
    public void refreshMap() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    @Override
    public void requestCostUpdate() {
        // With special-transport destinations on, or with no departure and no destinations,
        // nothing is requested. The progress and indeterminate state are cleared, so the menu is
        // not left showing a spinner.
        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            mainMenu.setIndeterminateCostState(false);
            mainMenu.hideCostProgress();
            return;
        }
        if (OrderProvider.getInstance().getDepartureAddress() == null
                && !OrderProvider.getInstance().hasDestinations()) {
            mainMenu.setIndeterminateCostState(false);
            mainMenu.hideCostProgress();
            return;
        }
        // Drops any cost refresh still running, so an older result cannot arrive after the new
        // request. Nulling the field lets onResume see that no refresh is active.
        if (costRefreshDisposable != null && !costRefreshDisposable.isDisposed()) {
            costRefreshDisposable.dispose();
            costRefreshDisposable = null;
        }
        if (AuthManager.getInstance().isAuthorized()) {
            if (mainMenu != null) {
                mainMenu.setCostLoading(true);
            }
        }
        // Pending callbacks are cancelled before scheduling, so repeated calls end in one
        // scheduled setup, not several.
        cancelPendingCallbacks();
        scheduleSetup();
    }

    @Override
    public void reloadPreliminaryInfo() {
        // Saves the cost shown now before the reload starts, so the newly loaded cost can be
        // compared with it.
        previousCost = getSelectedCost();

        mainMenu.setFooterVisible(false);

        // Checks authorization on io, then hops to the main thread to run the filter, since
        // canRequestPreliminaryInfo works on the activity. The chain then goes back to io for the
        // cost, list, time-zone and preliminary-info requests, and delivers the result or the
        // error on the main thread.
        Subscription sub = AuthManager.getInstance().checkAuthorization()
                .subscribeOn(BackgroundSchedulers.io())
                .observeOn(MainThreadSchedulers.mainThread())
                .filter(granted -> canRequestPreliminaryInfo(this, (Boolean) granted))
                .observeOn(BackgroundSchedulers.io())
                .flatMap(granted -> startCostRequest((Boolean) granted))
                .flatMap(granted -> requestListForCost((Boolean) granted))
                .flatMap(list -> loadTimeZone(this, (List) list))
                .flatMap(zone -> loadPreliminaryInfoForZone(this, (TaxophoneTimeZone) zone))
                .observeOn(MainThreadSchedulers.mainThread())
                .subscribe(info -> onPreliminaryInfoLoaded(this, (OrderPreliminaryInfo) info),
                        error -> onPreliminaryInfoError(this, (Throwable) error));
        // Stored in disposables5, so onDestroy disposes it. Each call adds one more subscription
        // to the set and never removes it.
        disposables5.add(sub);
    }

    @Override
    public void reloadCrews() {
        cancelPositionSubscription();
        loadCrews();
    }

    @Override
    public void onMenuHeightChanged(int height) {
        // Zero or negative heights are ignored, so the map keeps its last bottom padding and is
        // not refreshed.
        if (mapView != null && height > 0) {
            mapView.setBottomPadding(height);
            mapView.refresh();
        }
    }

    @Override
    public void onArrivalSelectionStarted() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressFocus.ARRIVAL);
            mapView.refresh();

            int index = OrderProvider.getInstance().getSelectedDestinationIndex();
            // Index -1 is passed straight through, so getDestinationAddressAtIndex has to cope
            // with no selected stop. The camera moves only when that stop has coordinates.
            AddressBeforeCreating arrival = OrderProvider.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(index);
            if (arrival != null && arrival.withCoordinates()) mapView.moveToAddressType(AddressFocus.ARRIVAL);
        }

        if (bottomLayout != null) bottomLayout.setVisibility(View.GONE);
        if (arrivalView != null) arrivalView.setVisibility(View.GONE);
        // The pin point is 2 here, while onAddArrivalClicked sets it to 1.
        if (pinView != null) pinView.setPoint(2);
        refreshMap2();
    }

    public boolean canShowPinAddress() {
        return mainMenu == null || !mainMenu.isDraggable();
    }

    @Override
    public void onMapReleased() {
        if (mainMenu != null) {
            mainMenu.postMenuUpdate(false);
        }
    }

    @Override
    protected OrdersHistoryActivity.FinishCallback getOrdersCallback() {
        return () -> updateDisplayState();
    }

    public boolean isPreScreenShown() {
        return mainMenu != null && mainMenu.isPreScreenShown();
    }

    @Override
    public void openFamily() {
        FamilyActivity.launch(this, this::onFamilyClosed);
    }

    @Override
    public void onSavedAddressSelected() {
        AddressFocus focus = SavedAddressesProvider.getInstance().getSelectedAddressType();
        OrderProvider provider = OrderProvider.getInstance();
        if (focus != null) {
            switch (focus) {
                case DEPARTURE:
                    setDepartureSelectingMode();
                    break;
                case ARRIVAL:
                    // With no stop selected (-1), the last destination is used. Example: with 3
                    // destinations and index -1 the value is 2, which is not below 2, so
                    // selectArrivalAddress runs. An index of 0 or 1 enters intermediate-stop
                    // selection.
                    int interStopIndex = provider.getSelectedDestinationIndex() != -1
                        ? provider.getSelectedDestinationIndex()
                        : (provider.getUncreatedOrder().getDestinationAddressesCount() - 1);
                    if (interStopIndex < provider.getUncreatedOrder().getDestinationAddressesCount() - 1) {
                        enterArrivalSelection();
                    } else {
                        selectArrivalAddress();
                    }
                    break;
            }
        }

        ViewTransitions.fadeVisibility(actionButton, true, null);

        if (mapView != null) {
            CrewTypesCache.getInstance().setCrewTypeSelected(true);
            mapView.setMarkersDisplayingType(MapLayer.PRE_SCREEN_CREWS);
            mapView.refresh();
        }

        hideCrewSelection();

        if (pinView != null) {
            pinView.setNeedToShowTimeInPin(false);
            pinView.hideAddress(false);
            ViewTransitions.fadeVisibility(pinView, true, null);
        }

        ViewTransitions.resetBottomMargin(bottomLayout);
        ViewTransitions.fadeVisibility(bottomLayout, true, null);

        // arrivalView is dereferenced with no null check, unlike bottomLayout and pinView.
        if (canShowCrews() && arrivalView.getVisibility() == View.VISIBLE) {
            ViewTransitions.fadeVisibility(arrivalView, false, null);
        }
    }

    @Override
    public void showProgress(boolean show, String text) {
        showProgressDialog(show, text);
    }

    @Override
    public void onScreenReturned() {
        super.onScreenReturned();
    }

    public boolean isMainScreenShown() {
        return mainMenu != null && mainMenu.isMainScreenShown();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        // Request codes 421, 422 and 42 are exclusive branches, but 457 is checked on its own,
        // after them. Every branch runs only when the result is RESULT_OK.
        if (requestCode == 421) {
            if (mainMenu != null) {
                mainMenu.resetPagerPosition();
            }
        } else if (requestCode == 422) {
            handleAddressResult(data);
        } else if (requestCode == 42) {
            handleSelectionResult(data);
        }
        if (requestCode == 457) {
            // data is dereferenced without a null check, so a 457 result must come back with an
            // Intent. Expanding the addresses needs the boolean extra "change" set to true and an
            // existing menu.
            BaseBundle extras = data.getExtras();
            if (extras != null && extras.getBoolean("change") && mainMenu != null) {
                mainMenu.expandComboAddresses();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mainMenu == null || !mainMenu.handleBackPress()) {
            finishOrExit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host type is set and the layout inflated before any init* call, since those look up
        // views from R.layout.activity_main.
        setHostType(MenuActivity.HostType.MAIN_ACTIVITY);
        initMenu(R.layout.activity_main);

        if (PromotionFacade.getInstance().isCompareLinkReady()) {
            openPromotionScreen();
            // When the promotion link is ready, welcome hints show 2000 ms later on a new Handler
            // that onDestroy never cancels.
            new Handler().postDelayed(this::showWelcomeHints, 2000L);
        }

        AppSettings.getInstance().setMainScreenActive(true);

        initMap();
        initViews();
        initBonusesButton();
        setupPin();
        initMapViews();
        initMainMenu();
        setupReferralButton();
        initHandler();
        loadCustomizationData();
        refreshDisplayType();
        subscribeTileLoading();
        subscribeToHeight();
        subscribeToVtmInfo();

        setupDrawer();

        trackPreScreen();

        startDebounce();
        startStatusPolling();
        initWaitProgress();

        bindCrewTypesSwitch();
        updateCrewTypesSwitch();
        updateBonusesBlock();
        updateBonusVisibility();
    }

    @Override
    protected void onDestroy() {
        AppLogger.getInstance().log(MainActivity.class, "onDestroy");
        // Subscriptions and pending work stop before the menu and map views are destroyed, so no
        // callback reaches a torn-down view. mapView is nulled, so later null checks skip it.
        disposables5.dispose();
        costRefreshDisposable = null;
        cancelPendingCallbacks();
        cancelPendingRequests();
        cancelPendingRunnable();

        if (mainMenu != null) {
            mainMenu.onDestroyView();
        }

        if (mapView != null) {
            mapView.onDestroyView();
            mapView = null;
        }
        if (delayedHandler != null && delayedRunnable != null) {
            delayedHandler.removeCallbacks(delayedRunnable);
            delayedHandler = null;
            delayedRunnable = null;
        }
        if (cityHandler != null && cityRunnable != null) {
            cityHandler.removeCallbacks(cityRunnable);
            cityHandler = null;
            cityRunnable = null;
        }
        LocationProvider.getInstance().stop();
        com.bumptech.glide.Glide.d(this).c();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // restartPending is static, so it is shared by every instance of this activity and can
        // outlive the one that set it.
        if (restartPending && mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainMenu.refresh();
        }
        if (JaldaToService.getInstance().areDestinationsEnabled() && mainMenu != null) {
            mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
            mainMenu.refresh();
        }
        AppSettings.getInstance().setMainScreenActive(true);
        processIntentExtras();

        if (PromotionFacade.getInstance().isCompareLinkReady()) {
            openPromotionScreen();
            if (pinView != null) {
                pinView.refresh();
            }
        }

        // The map is rebuilt when it is missing or has no map type selected. The old view is taken
        // off its parent first.
        if (mapView == null || !mapView.isMapTypeSelected()) {
            removeMapFromParent();
            initMap();
        }

        ensureDisplayingType();
        updateAddressTypeToSelect();
        startAutoOrder();

        // Pending push order and action are cleared before the preliminary cost loads.
        if (isServiceEnabled()) {
            PushProvider.getInstance().setPendingOrderId(null);
            PushProvider.getInstance().setPendingAction(null);
            loadPreliminaryCost();
        }
    }

    @Override
    protected void onPause() {
        hideMap();
        if (longPressHandler != null && longPressRunnable != null) {
            longPressHandler.removeCallbacks(longPressRunnable);
            longPressHandler = null;
            longPressRunnable = null;
        }

        if (mapView != null) {
            mapView.pauseUpdates();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            isResumed = false;
        }
        // handler is used with no null check, so initHandler must have run in onCreate.
        handler.removeCallbacks(mainRunnable);

        if (mainMenu != null) {
            mainMenu.onPauseView();
        }

        disposeSubscriptions();
        cancelScheduled();
        cancelPositionSubscription();
        cancelAddressSubscription();
        CrewsManager.getInstance().stopUpdates();
        // Marks the pin as waiting for the map to settle, so the next resume does not treat the
        // old camera state as final.
        pinAwaitingSettle = true;

        unregisterConnectivityReceiver();
        if (mainMenu != null) hideKeyboard(mainMenu);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerConnectivityReceiver();
        isResumed = true;

        if (mainMenu != null) mainMenu.refresh();

        if (mapView != null) {
            if (isPreScreenShown()) {
                mapView.setMarkersDisplayingType(MapLayer.PRE_SCREEN_CREWS);
            } else if (isMainScreenShown()) {
                mapView.setMarkersDisplayingType(MapLayer.MAIN_SCREEN_CREWS);
            }

            subscribeToPositions();
            mapView.refresh();

            CrewsManager.getInstance().startUpdates();
            postDelayedCheck();
            loadCrews();
            startOrdersLoading();
            onPreScreenReady();
        }

        updatePinVisibility();
        updateBottomLayout();

        // getUncreatedOrder is dereferenced directly here and in the other methods, so it must
        // never return null.
        if (OrderProvider.getInstance().getUncreatedOrder().getDepartureAddress() != null) {
            pinAwaitingSettle = true;
        }

        restartToInitial();
        updateBottomPanel();

        if (!PromotionFacade.getInstance().isCompareLinkReady()
                && !OrderProvider.getInstance().hasActiveOrder()
                && !OrderProvider.getInstance().isOrderInProgress()) {
            LocationProvider provider = LocationProvider.getInstance();
            // Runs the initial geolocation only once per activity instance: no cached position,
            // permission granted, and initialLoadDone still false. Any other case falls into the
            // branch that reuses stored coordinates.
            if (!hasCachedPosition() && hasLocationPermission() && !initialLoadDone) {
                initialLoadDone = true;
                updateDepartureFromCurrentPosition();
                checkPermissionsAndLocation();
            } else {
                AppLogger.getInstance().logEvent(getClass(), "Initial_load", "coords exists");
                if (!LocationProvider.getInstance().isCityMode()) {
                    if (provider.hasLastLocation()) {
                        Location lastLocation = provider.getLastLocation();
                        if (lastLocation != null) {
                            MapGeoPosition lastPos = new MapGeoPosition(lastLocation.getLatitude(), lastLocation.getLongitude());
                            // Geocodes the last fix only when the city circle is pending or valid;
                            // otherwise nothing moves. A missing fix falls back to the city
                            // circle.
                            if (cityCirclePending || isCityCircleValid()) {
                                cityCircleShown = true;
                                provider.setNeedsCameraMove(false);
                                geocodeCurrentPosition(lastPos);
                            }
                        } else {
                            moveToCityCircle();
                        }
                    } else {
                        moveToCityCircle();
                    }
                } else if (cityCirclePending || isCityCircleValid()) {
                    CityInfo city = VtmSelector.getInstance().getCurrentCity();
                    if (city != null) {
                        CityInfo.CityCircle circle = city.getCityCircle();
                        // In city mode the camera target is the city circle centre, used only when
                        // the circle exists and is valid. Camera movement is turned off, since the
                        // position is geocoded directly.
                        if (circle != null && circle.isValid()) {
                            MapGeoPosition target = new MapGeoPosition(circle.getLatitude(), circle.getLongitude());
                            cityCircleShown = true;
                            provider.setNeedsCameraMove(false);
                            geocodeCurrentPosition(target);
                        }
                    }
                }
            }
        }
        scheduleDelayedUpdate();
        openMenu();
        // A null costRefreshDisposable means no refresh is in progress, so preliminary info loads
        // at once (0 ms delay).
        if (costRefreshDisposable == null) {
            loadPreliminaryInfo(0L);
        }
        hideKeyboard(rootLayout);

        currentCrewType = CrewTypesCache.getInstance().getSelectedCrewType();

        // A payment change made on another screen resets the pager once, then the flag is cleared
        // so the reset does not repeat.
        if (mainMenu != null && PaymentController.getInstance().isPaymentChanged()) {
            mainMenu.resetPagerPosition();
            PaymentController.getInstance().setPaymentChanged(false);
        }

        // lastRouteInfo is static, so route mode can carry over from an earlier instance of this
        // activity.
        if (lastRouteInfo != null) {
            crewTypesSwitch.showRouteMode();
        }
        updateBonusesBlock();
    }
}
