package ru.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import analytics.AnalyticsManager;
import auth.AuthManager;
import city.CityResolver;
import clientinfo.ClientInfoManager;
import com.google.android.gms.maps.model.LatLng;
import company.TaxiCompanyProvider;
import app.crews.CrewsManager;
import app.tracking.CrewTypesCache;
import app.customization.CustomizationCache;
import dialogs.AddressSelectListener;
import dialogs.ErrorDialog;
import dialogs.SuggestView;
import g8.o_2;
import g8.t_2;
import app.format.BearingCalculator;
import app.logging.Logger2;
import app.map.model.MapMarkerDescriptor;
import app.map.model.OrderScreen;
import news.NewsManager;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import app.promotion.PromotionFacade;
import app.requirements.RequirementsRepository;
import settings.AppSettings;
import startup.InitialDataLoader;
import stats.StatsInfo;
import time.TimeProvider;
import app.transport.special.JaldaToService;
import ui.BaseView;
import tellato.VtmSelector;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderState;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDexTimestamped;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

public class MainActivity extends OrderChecksActivity
        implements BaseView, MapViewBase.MapViewListener, MainMenuView.MainMenuActions,
        MapViewTouchableLayer.TouchListener, AddressSelectListener.Listener, SuggestView.Listener,
        ErrorDialog.Listener, CrewTypesSwitch.SwitchListener {

    private final j8.a_2 disposables5 = new j8.a_2();

    MainMenuView mainMenu;

    private MapViewBase mapView;

    private j8.b_2 listSubscription;

    private j8.b_2 bonusCardsSubscription;

    private TextView costText;

    private TextView costHintText;

    private ProgressBar progressBar;

    private boolean awaitingFirstLocation = true;

    private SuggestView crewSelectDialog;

    private Handler handler;

    private Runnable mainRunnable;

    private Runnable pendingRunnable;

    private boolean crewSelectionPending = false;

    private boolean initialLoadDone;

    private boolean needsMainMenuRefresh;

    private j8.b_2 autoOrderDisposable;

    private j8.b_2 costRefreshDisposable;

    private j8.b_2 heightSubscription;

    private ConstraintLayout bonusesButton;

    private FrameLayout mapViewContainer;

    private PinView pinView;

    private View noCostView;

    /**
     * Crew type pairs are handled on the main thread. Errors are only logged, and the subscription
     * ends with disposables5.
     */
    private void subscribeToPairs() {
        o_2 source = CrewTypesCache.getInstance().getPrimaryStore().S(i8.a_2.a());
        m8.d_2 consumer = pair -> handleCrewTypesPair(this, (Pair) pair);
        Logger2 logger = Logger2.getInstance();
        Objects.requireNonNull(logger);
        j8.b_2 disposable = source.X(consumer, error -> logger.logException((Throwable) error));
        disposables5.c(disposable);
    }

    public static HashMap combineStartupData(Customization customization, BradaDexTimestamped timestamped, Boolean b1) {
        return buildMetadata(customization, timestamped, b1);
    }

    public static g8.n_2 tariffsFor(Boolean b1) {
        return loadTariffs(b1);
    }

    public static void deliverOnlineCrews(MainActivity activity, List list) {
        activity.onOrdersLoaded(list);
    }

    private int computeTopInset() {
        return OrderProvider.getInstance().getOrderCount()
                + (isJaldaToShown() ? JaldaToService.getInstance().getBundlesCount() : 0);
    }

    /**
     * Runs once for the first location fix. It clears awaitingFirstLocation, so
     * subscribeToCrewList will not start again. It stops the crew-list and auto-order
     * subscriptions and the position subscription before re-centring the map on this location.
     */
    private void handleInitialLocation(Location location) {
        awaitingFirstLocation = false;
        disposeSubscriptions();
        cancelPositionSubscription();
        AppSettings.getInstance().resetLocation();
        AppSettings.getInstance().setFollowLocation(true);
        PinView view = pinView;
        if (view != null) {
            view.startMinutesProgress();
        }
        MapViewBase mapViewLocal = mapView;
        if (mapViewLocal != null) {
            mapViewLocal.onStart3();
            // Reads the field again rather than the local copy. It is only reached after the local
            // copy was checked to be non-null.
            mapView.showLocationMarkers(location);
        }
        // Clears the cached destination so the next geocoding pass starts from the new location
        // instead of a stale destination.
        OrderProvider.getInstance().setDestinationAddressCache(null);
        CityResolver.getInstance().refresh();
        MapGeoPosition position = new MapGeoPosition();
        position.setLatitude(location.getLatitude());
        position.setLongitude(location.getLongitude());
        MapViewBase mapView1 = mapView;
        if (mapView1 != null) {
            // Animation after geocoding is turned off before the camera move, so the jump to the
            // first location is not animated.
            mapView1.setNeedToAnimateAfterGeocoding(false);
            scheduleDelayedUpdate();
            mapView.onCameraMoved(position);
        }
        hideAddressPanel(true);
        MainActivity activity = this;
        // resume() is posted 2000 ms later on a new Handler bound to the current thread's looper.
        // It is not tracked by disposables5, so disposing the activity's subscriptions does not
        // cancel it.
        new Handler().postDelayed(() -> activity.resume(), 2000L);
    }

    private void onCostError(Throwable e1) {
        Logger2.getInstance().logException(e1);
        MainMenuView menu = mainMenu;
        if (menu != null) {
            menu.setAddressPanelExpanded(false);
            mainMenu.setIndeterminateCostState(false);
            mainMenu.refreshViews();
        }
    }

    private void openBonusSelect(View view) {
        MainMenuView menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(OrderScreen.BONUS_SELECT);
            mainMenu.setNeedToUseAnimation(true);
            mainMenu.setOpenedFromMainScreenButton(true);
            mainMenu.refreshMenu();
            AnalyticsManager.getInstance().trackCustomEvent("on_open_bonus_main", new Bundle());
            AnalyticsManager.getInstance().trackPromoOpened();
        }
    }

    private void loadPreliminaryInfo(long l) {
        j8.b_2 disposable = costRefreshDisposable = OrderProvider.getInstance().requestCostAsync(l)
                .i0(source -> costRetryPolicy(this, (g8.f_2) source)).b0().q0(f9.a_2.b())
                .X(i8.a_2.a())
                .m0(info -> deliverCostInfo(this, (OrderPreliminaryInfo) info),
                        error -> onCostRequestError(this, (Throwable) error));
        disposables5.c(disposable);
    }

    private void loadCustomizationData() {
        j8.b_2 disposable = g8.f_2.g(CustomizationCache.getInstance().getRepository(),
                TaxiCompanyProvider.getInstance().getCompanySubject(), InitialDataLoader.getInstance().getLastSyncSubject(),
                (customization, company, synced) -> combineStartupData((Customization) customization,
                        (BradaDexTimestamped) company, (Boolean) synced)).q0(f9.a_2.b()).X(i8.a_2.a())
                .m0(data -> onStartupDataLoaded(this, (HashMap) data), error -> logMetadataError((Throwable) error));
        disposables5.c(disposable);
    }

    public static void deliverPreliminaryInfo(MainActivity activity, OrderPreliminaryInfo info) {
        activity.showPreliminaryInfo(info);
    }

    /**
     * When crews are available, or flag eight is off, an empty OrderPreliminaryInfo is emitted
     * instead of a request.
     */
    private t_2 getPreliminaryInfoSource() {
        if (hasAvailableCrews()) {
            return t_2.p(new OrderPreliminaryInfo());
        }
        if (OrderProvider.getInstance().isFlagEight()) {
            return OrderProvider.getInstance().requestPreliminaryInfo();
        }
        return t_2.p(new OrderPreliminaryInfo());
    }

    /**
     * Only when follow-location is on does a location update refresh the menu and move the
     * departure. initialLoadDone is reset on every call, whichever branch runs.
     */
    private void handleLocationUpdate(Location location) {
        if (AppSettings.getInstance().isFollowLocation()) {
            MainMenuView menu = mainMenu;
            if (menu != null) {
                menu.postMenuUpdate(true);
            }
            // While the promotion compare link is ready, the departure address is not moved to
            // follow the location.
            if (!PromotionFacade.getInstance().isCompareLinkReady()) {
                scheduleDelayedUpdate();
                updateDepartureFromLocation(location);
            }
        }
        // Cleared on every update, including when follow-location is off.
        initialLoadDone = false;
    }

    private static boolean canRetryAfterError(MainActivity activity, Throwable e1) {
        return activity.tryHandleError(e1);
    }

    private void applyBonusSwitch(PaymentController paymentController, boolean z) {
        if (z) {
            paymentController.setCardChanged(true);
            updateBonusSlider();
        } else {
            paymentController.setPayWithCard(false);
            paymentController.setCardChanged(false);
            resetBonus();
        }
    }

    /**
     * Copies a pending order state into the current uncreated order and the payment options, at
     * most once per unhandled state. Null or already-handled states are ignored.
     */
    private void applyOrderInfo(OrderState orderInfo) {
        if (orderInfo != null && !orderInfo.isHandled()) {
            String s = VtmSelector.getInstance().getSelectedVtmKey();
            // If a VTM is selected and the state belongs to a different VTM key, the state is
            // dropped and only the crew dialog is reset. If no VTM is selected (null key), the
            // state is applied.
            if (s != null && !s.equals(orderInfo.getVtmKey())) {
                OrderProvider.getInstance().resetCrewDialog();
                return;
            }
            UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
            PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
            // Each field is copied only when it is present and non-empty. Absent fields leave the
            // current order values as they are, rather than clearing them.
            if (orderInfo.getAddresses() != null && !orderInfo.getAddresses().isEmpty()) {
                order.setAddresses(orderInfo.getAddresses());
            }
            // A crew type id of 0 means no crew type. An id that is not in the cache is ignored.
            if (orderInfo.getCrewTypeId() != 0) {
                CrewType type = CrewTypesCache.getInstance().findCrewType(orderInfo.getCrewTypeId());
                if (type != null) {
                    CrewTypesCache.getInstance().selectCrewType(type);
                }
            }
            if (orderInfo.getComment() != null && !orderInfo.getComment().isEmpty()) {
                order.setComment(orderInfo.getComment());
            }
            if (orderInfo.getPhone() != null && !orderInfo.getPhone().isEmpty()) {
                order.setPhoneToDial(orderInfo.getPhone());
            }
            if (orderInfo.getFlightNumber() != null && !orderInfo.getFlightNumber().isEmpty()) {
                order.setFlightNumber(orderInfo.getFlightNumber());
            }
            // Requirements are applied only together with a non-zero crew type id. The crew type
            // found here may be null if the id is not cached.
            if (orderInfo.getRequirements() != null && !orderInfo.getRequirements().isEmpty()
                    && orderInfo.getCrewTypeId() != 0) {
                CrewType type = CrewTypesCache.getInstance().findCrewType(orderInfo.getCrewTypeId());
                RequirementsRepository.getInstance().addRequirements(type, orderInfo.getRequirements());
            }
            if (orderInfo.getDepartureTime() != null) {
                order.setDepartureTime(orderInfo.getDepartureTime());
            }
            // The bonus flag is always overwritten, even when false. Payment method priority is
            // cash, then cashless, then card. Card is used only with a non-empty card id;
            // otherwise the existing method is kept.
            options.setUseBonus(orderInfo.isUseBonus());
            if (orderInfo.isUseCash()) {
                options.setUseCash();
            } else if (orderInfo.isUseCashless()) {
                options.setUseCashless();
            } else if (orderInfo.isUseCard() && orderInfo.getCardId() != null && !orderInfo.getCardId().isEmpty()) {
                options.setUseCard(orderInfo.getCardId());
            }
            // Reached only after all fields have been applied; the VTM-mismatch path resets the
            // dialog earlier instead.
            OrderProvider.getInstance().resetCrewDialog();
        }
    }

    /**
     * Exits early unless there is an auth token, crews or buses apply, and special-transport
     * destinations are off. After that it subscribes to exactly one of the crews-for-order or
     * online-crews streams.
     */
    private void refreshOrderState2() {
        if (!AuthManager.getInstance().hasToken()) {
            return;
        }
        if (!CrewsManager.getInstance().isFlagD() && !CrewTypesCache.getInstance().isBusesSelected()) {
            return;
        }
        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            return;
        }
        String s = VtmSelector.getInstance().getSelectedVtmKey();
        // The last news update value for the selected VTM is narrowed to int before being passed
        // on.
        setCompanyNewsVisible((int) NewsManager.getInstance().getLastUpdate(s));
        if (canShowCrews()) {
            subscribeBonusCards();
        } else {
            subscribeToCrewList();
        }
    }

    public static void deliverError(MainActivity activity, Throwable e1) {
        activity.handleError(e1);
    }

    /**
     * Converts a tapped map marker into an index in the uncreated order's address list. Returns 0
     * when nothing matches.
     */
    private int findAddressIndex(MapMarkerDescriptor descriptor) {
        int i = 0;
        if (descriptor != null) {
            Integer integer = descriptor.getMarkerId();
            if (integer != null) {
                OrderProvider orderProvider = OrderProvider.getInstance();
                // -101 marks the last destination, -103 one of the intermediate stops
                if (integer.intValue() == -101) {
                    // For the last destination the index is count - 1 only when there are at least
                    // two destinations; with zero or one it stays 0. With 3 destinations this
                    // yields 2.
                    int destinationAddressesCount = orderProvider.getUncreatedOrder().getDestinationAddressesCount();
                    if (destinationAddressesCount >= 2) {
                        i = destinationAddressesCount - 1;
                    }
                } else if (integer.intValue() == -103) {
                    List<AddressBeforeCreating> addresses = orderProvider.getUncreatedOrder().getAddresses();
                    // An intermediate stop needs at least three addresses: the first is the
                    // departure and the last is the final destination, so only indices 1 to size -
                    // 2 are searched.
                    if (addresses != null && addresses.size() > 2) {
                        int i1 = addresses.size() - 1;
                        // The loop skips index 0 and the last address. A match at list index i2
                        // returns i2 - 1, so the first intermediate stop maps to 0. With 5
                        // addresses, indices 1, 2 and 3 are checked and a match at 3 returns 2.
                        for (int i2 = 1; i2 < i1; i2++) {
                            AddressBeforeCreating creating = addresses.get(i2);
                            // Null entries in the address list are skipped and not matched. The
                            // place comparison uses BearingCalculator.isSamePlace rather than
                            // exact coordinate equality.
                            if (creating != null
                                    && BearingCalculator.isSamePlace(new LatLng(creating.getLatitude(), creating.getLongitude()), descriptor.getPosition())) {
                                return i2 - 1;
                            }
                        }
                        // No intermediate stop matched the marker position, so the default 0 is
                        // returned.
                        return i;
                    }
                }
            }
        }
        return i;
    }

    private void updateDisplayState() {
        if (mainMenu != null) {
            OrderScreen screen;
            if (CrewTypesCache.getInstance().isBusesSelected()) {
                screen = OrderScreen.BUS_SELECTED;
            } else {
                screen = OrderScreen.NOTHING_SELECTED;
            }
            mainMenu.setDisplayingType(screen);
            mainMenu.refreshMenu();
        }
        PinView view = pinView;
        if (view != null && !view.isAddressHidden()) {
            pinView.hideAddress(false);
        }
        updateCostDelayed(500L);
        subscribeTileLoading();
    }

    /**
     * Errors go through shouldRetryAfterError, and then the stream is delayed by 3000 ms before it
     * continues.
     */
    private kb.a_2 withErrorTimeout(g8.f_2 source) {
        return source.C(error -> shouldRetryAfterError(this, (Throwable) error)).q(3_000L, TimeUnit.MILLISECONDS);
    }

    /**
     * The null check on bonusCardsSubscription prevents a second subscription. The field is never
     * cleared in this class, so the stream is subscribed at most once.
     */
    private void subscribeBonusCards() {
        if (AuthManager.getInstance().hasToken() && bonusCardsSubscription == null) {
            g8.f_2 source = CrewsManager.getInstance().loadCrewsForOrder()
                    .i0(flowable -> crewsForOrderRetryPolicy(this, (g8.f_2) flowable)).q0(f9.a_2.b())
                    .X(i8.a_2.a());
            m8.d_2 consumer = list -> deliverCrewsForOrder(this, (List) list);
            Logger2 logger = Logger2.getInstance();
            Objects.requireNonNull(logger);
            j8.b_2 disposable = bonusCardsSubscription = source.m0(consumer, error -> logger.logException((Throwable) error));
            disposables5.c(disposable);
        }
    }

    private void openCrewSelection() {
        dismissAllDialogs();
        OrderProvider orderProvider = OrderProvider.getInstance();
        // The crew list is shown in place only when crews can be shown and flag A is set.
        // Otherwise the map, the dialog and the template are reset and SelectCrewActivity is
        // opened, with callbacks that restore the menu bar and pager.
        if (canShowCrews() && orderProvider.isFlagA()) {
            showCrewsList();
        } else {
            androidx.fragment.app.DialogFragment dialog = crewSelectDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            MapViewBase mapView1 = mapView;
            if (mapView1 != null) {
                mapView1.clearMap(true);
            }
            MainMenuView menu = mainMenu;
            if (menu != null) {
                menu.updateRouteTransport();
            }
            OrderProvider.getInstance().resetTemplate();
            trackCreateOrderClick();
            MainActivity activity = this;
            SelectCrewActivity.start(this, () -> activity.showMainMenuBar(), () -> activity.resetMainMenu());
            startTimedUpdate();
        }
    }

    private void subscribeToHeight() {
        o_2 source = mainMenu.getHeightMeasureSubject().a0(f9.a_2.b()).S(i8.a_2.a());
        m8.d_2 consumer = height -> onMenuHeightMeasured(this, (Integer) height);
        Logger2 logger = Logger2.getInstance();
        Objects.requireNonNull(logger);
        j8.b_2 disposable = heightSubscription = source.X(consumer, error -> logger.logException((Throwable) error));
        disposables5.c(disposable);
    }

    public static kb.a_2 fetchTimeoutFor(MainActivity activity, g8.f_2 source) {
        return activity.applyFetchTimeout(source);
    }

    private CrewType getHiddenCrewType() {
        MainMenuView menu = mainMenu;
        if (menu != null) {
            return menu.getSingleHiddenCrewType();
        }
        return null;
    }

    private void resetCrewSelection() {
        mainMenu.closeCrewSelection();
        hideAllPanels(true);
        crewSelectionPending = false;
    }

    private void onPreliminaryInfoReceived(OrderPreliminaryInfo info) {
        if (info != null) {
            MainMenuView menu = mainMenu;
            if (menu != null) {
                menu.setIndeterminateCostState(false);
                mainMenu.refreshViews();
            }
        }
    }

    private void subscribeToCrewList() {
        // Starts only once and only before the first location fix. disposeSubscriptions clears the
        // field, but by then awaitingFirstLocation is already false, so it does not restart.
        if (listSubscription == null && awaitingFirstLocation) {
            g8.f_2 source = CrewsManager.getInstance().loadCrewsOnline()
                    .i0(flowable -> onlineCrewsRetryPolicy(this, (g8.f_2) flowable))
                    .q0(f9.a_2.b())
                    .X(i8.a_2.a());
            m8.d_2 consumer = list -> deliverOnlineCrews(this, (List) list);
            Logger2 logger = Logger2.getInstance();
            Objects.requireNonNull(logger);
            j8.b_2 disposable = listSubscription = source.m0(consumer, error -> logger.logException((Throwable) error));
            disposables5.c(disposable);
        }
    }

    private void saveOrderId() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        // Only positive order ids are sent. An id of 0 or less means no created order.
        if (order != null && order.getOrderId() > 0L)
            OrderProvider.getInstance().sendOrderState(String.valueOf(order.getOrderId()));
    }

    private void subscribeToPositions() {
        // Price updates are spaced by 1500 ms before being handled on the main thread, so rapid
        // changes do not redraw the positions on every emission.
        o_2 source = OrderProvider.getInstance().getPriceSubject()
                .n(1500L, TimeUnit.MILLISECONDS)
                .a0(f9.a_2.b())
                .S(i8.a_2.a());
        m8.d_2 consumer = positions -> deliverPositions(this, (MapGeoPosition[]) positions);
        Logger2 logger = Logger2.getInstance();
        Objects.requireNonNull(logger);
        j8.b_2 disposable = source.X(consumer, error -> logger.logException((Throwable) error));
        disposables5.c(disposable);
    }

    private void hideCrewSelection() {
        hideAllPanels(false);
    }

    private void onOrderButtonClick(View view) {
        refreshMainScreen();
    }

    private void onCostFailure(Throwable e1) {
        Logger2.getInstance().logException(e1);
        MainMenuView menu = mainMenu;
        if (menu != null) {
            menu.setAddressPanelExpanded(false);
            mainMenu.setIndeterminateCostState(false);
            mainMenu.refreshViews();
        }
    }

    /**
     * Prior (scheduled) orders fetch the time zone from the server. Other orders wrap the cached
     * zone.
     */
    private g8.j_2 getPreliminaryInfoSingle() {
        return (OrderProvider.getInstance().getUncreatedOrder().isPrior()
                ? TimeProvider.getInstance().requestTimeZone()
                : t_2.p(TimeProvider.getInstance().getTimeZone())).E();
    }

    private void subscribeToVtmInfo() {
        o_2 source = VtmSelector.getInstance().getAnalytics().a0(f9.a_2.b()).S(i8.a_2.a());
        m8.d_2 consumer = info -> onVtmInfo(this, (VtmInfo) info);
        Logger2 logger = Logger2.getInstance();
        Objects.requireNonNull(logger);
        j8.b_2 disposable = source.X(consumer, error -> logger.logException((Throwable) error));
        disposables5.c(disposable);
    }

    public static void deliverCompanyNewsCount(MainActivity activity, int i) {
        activity.setCompanyNewsVisible(i);
    }

    private void hideLoadingViews() {
        noCostView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        costText.setVisibility(View.GONE);
        costHintText.setVisibility(View.GONE);
    }

    /**
     * The second branch repeats the first condition, so it can run only if canOpenOrderForm
     * returns a different result on its second call.
     */
    private void onMapButtonClick(View view) {
        if (canOpenOrderForm()) {
            openOrderForm();
        } else if (canOpenOrderForm() && mainMenu != null) {
            refreshMainScreen();
        }
    }

    private void showMainMenuBar() {
        MainMenuView menu = mainMenu;
        if (menu != null) {
            menu.setFooterVisible(true);
        }
    }

    private void subscribeToTimeZone() {
        g8.j_2 source = TimeProvider.getInstance().requestTimeZone()
                .E()
                .y(f9.a_2.b())
                .q(i8.a_2.a());
        m8.d_2 consumer = zone -> onTimeZoneLoaded(this, (TaxophoneTimeZone) zone);
        Logger2 logger = Logger2.getInstance();
        Objects.requireNonNull(logger);
        j8.b_2 disposable = source.v(consumer, error -> logger.logException((Throwable) error));
        disposables5.c(disposable);
    }

    private void createInvoice(CreateInvoiceParam param) {
        showWorkInProgress();
        j8.b_2 disposable = PaymentController.getInstance().createInvoiceSingle(param)
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(created -> onInvoiceCreated(this, (Boolean) created), error -> onInvoiceError(this, (Throwable) error));
        disposables5.c(disposable);
    }

    private void scheduleDelayedUpdate() {
        // showMap runs once, 1000 ms after each call. Repeated calls schedule separate timers, and
        // each timer is disposed with disposables5.
        g8.b_2 source = g8.b_2.E(1000L, TimeUnit.MILLISECONDS)
                .D(f9.a_2.b())
                .u(i8.a_2.a());
        MainActivity activity = this;
        m8.a_2 runnable = () -> activity.showMap();
        Logger2 logger = Logger2.getInstance();
        Objects.requireNonNull(logger);
        j8.b_2 disposable = source.B(runnable, error -> logger.logException((Throwable) error));
        disposables5.c(disposable);
    }

    public static void deliverPositions(MainActivity activity, MapGeoPosition[] positions) {
        activity.onPositionsChanged(positions);
    }

    private void initHandler() {
        this.handler = new Handler();
        MainActivity activity = this;
        this.mainRunnable = () -> activity.resetCrewSelection();
    }

    private static boolean canRetryAfterFailure(MainActivity activity, Throwable e1) {
        return activity.tryHandleError(e1);
    }

    private void resetMainMenu() {
        MainMenuView menu = mainMenu;
        if (menu != null) {
            menu.resetPagerState();
        }
    }

    private t_2 getBonusesSource() {
        if (JaldaToService.getInstance().isJaldaToAllowed()) {
            return JaldaToService.getInstance().loadBonuses();
        }
        return t_2.p(new HashMap<>());
    }

    private void dispatchTouch(MotionEvent event) {
        mapViewContainer.dispatchTouchEvent(event);
    }

    /**
     * Each subscription is disposed and its field set to null, so a later null check can subscribe
     * again.
     */
    private void disposeSubscriptions() {
        j8.b_2 listDisposable = listSubscription;
        if (listDisposable != null) {
            listDisposable.f();
            listSubscription = null;
        }
        j8.b_2 autoDisposable = autoOrderDisposable;
        if (autoDisposable != null) {
            autoDisposable.f();
            autoOrderDisposable = null;
        }
    }

    public static g8.d_2 preliminaryOrdersFor(PaymentController paymentController, List list) {
        return loadPreliminaryOrders(paymentController, list);
    }

    private void initBonusesButton() {
        bonusesButton = (ConstraintLayout) this.findViewById(R.id.bonuses_button);
        ImageView bonusIcon = (ImageView) bonusesButton.findViewById(R.id.bonus_icon);
        bonusIcon.setImageDrawable(BitmapUtils.loadDrawable(R.drawable.ic_bonus_main));
        final TextView bonusSupTitle = (TextView) bonusesButton.findViewById(R.id.bonuses_sup_title);
        // setFirstBaselineToTopHeight exists only from API 28 (P). On older devices the default
        // spacing is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            bonusSupTitle.setFirstBaselineToTopHeight(0);
        }
        bonusSupTitle.setText(R.string.select_payment_options_bonus);
    }

    private kb.a_2 withCrewTimeout(g8.f_2 source) {
        return source.C(error -> shouldRetryAfterFailure(this, (Throwable) error)).q(3_000L, TimeUnit.MILLISECONDS);
    }

    private void showRequestSuccess(Boolean b1) {
        hideLoadingViews();
        ErrorDialog.ErrorType errorType = ErrorDialog.ErrorType.REQUEST_SUCCESS;
        ErrorDialog errorDialog = new ErrorDialog(errorType);
        errorDialog.setListener(this);
        errorDialog.showDialog(getSupportFragmentManager(), null, this);
    }

    private void handleAddressResult(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        t_2 source = OrderProvider.getInstance().parseUriAsync(data)
                .C(f9.a_2.b())
                .t(i8.a_2.a());
        m8.d_2 consumer = result -> onUriParsed(this, (String) result);
        Logger2 logger = Logger2.getInstance();
        Objects.requireNonNull(logger);
        j8.b_2 disposable = source.A(consumer, error -> logger.logException((Throwable) error));
        disposables5.c(disposable);
    }

    private void checkReferralCode() {
        if (!AuthManager.getInstance().hasToken()) {
            return;
        }
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        if (info == null) {
            return;
        }
        String s = PromotionFacade.getInstance().getReferralCode();
        StatsInfo statsInfo = AuthManager.getInstance().getProfile();
        boolean isReady = AuthManager.getInstance().isReady();
        boolean canUseReferralCodes = info.isCanUseReferralCodes();
        // A referral code check is skipped when a code is already stored, referral codes are not
        // allowed, the user's code was used, a sharing code exists, the profile is missing or
        // disabled, or auth is ready.
        if ((s != null && !s.isEmpty()) || !canUseReferralCodes || info.isRefCodeFromUsersUsed()
                || (info.getRefCodeForSharing() != null && !info.getRefCodeForSharing().isEmpty())
                || statsInfo == null || !statsInfo.isEnabled() || isReady) {
            return;
        }
        t_2 source = PromotionFacade.getInstance().checkCode(statsInfo.getCode())
                .C(f9.a_2.b())
                .t(i8.a_2.a());
        m8.d_2 consumer = response -> onReferralCodeResponse(this, (CodeResponse) response);
        Logger2 logger = Logger2.getInstance();
        Objects.requireNonNull(logger);
        j8.b_2 disposable = source.A(consumer, error -> logger.logException((Throwable) error));
        disposables5.c(disposable);
    }
}
