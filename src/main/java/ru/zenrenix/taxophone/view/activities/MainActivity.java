package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import analytics.AnalyticsManager;
import auth.AuthManager;

import clientinfo.ClientInfoManager;

import com.google.android.gms.wallet.PaymentData;
import com.google.android.material.snackbar.Snackbar;

import common.BaseView;
import common.CityDialogText;

import app.crews.CrewsManager;
import app.tracking.CrewTypesCache;

import dialogs.ConfirmDialog;

import g8.o_2;
import g8.t_2;
import g8.v_2;

import g9.b_2;

import app.format.CollectionUtils;
import app.format.ScreenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.logging.Logger2;

import app.map.model.AddressFocus;
import app.map.model.OrderScreen;
import app.map.model.OrderStep;

import app.order.OrderProvider;

import dialogs.AddressSelectListener;
import dialogs.OrderListener;
import dialogs.SuggestView;

import app.orders2.PaymentController;

import app.promotion.PromotionFacade;

import push.PushProvider;

import app.requirements.RequirementsRepository;

import routes.RouteManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteSuggest;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

import app.transport.special.JaldaToService;

import tellato.VtmSelector;

public class MainActivity
        extends OrderChecksActivity
        implements MainMenuView.MainMenuActions, MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener, AddressSelectListener.Listener, BaseView, SuggestView.Listener, OrderListener.Listener, CrewTypesSwitch.SwitchListener {

    /**
     * Read and then cleared by code that sees which static starter was used; startMainActivity
     * sets it false, startMainActivityRestart and startWithRoute set it true before starting the
     * activity.
     */
    private static boolean restartPending;
    /**
     * Route handed over by startWithRoute through a static field, since only a bare Intent is
     * sent; applyRouteInfo consumes it once and always resets it to null, even when nothing in it
     * matched.
     */
    private static RouteInfo lastRouteInfo;

    private View bottomPanel;
    private boolean cityDialogShown;
    private View noCostView;
    private ProgressBar progressBar;
    private MapViewBase mapView;
    private TextView costText;
    private MapViewTouchableLayer mapTouchLayer;
    private TextView costHintText;
    MainMenuView mainMenu;
    private CrewTypesSwitch crewTypesSwitch;
    private FrameLayout mapViewContainer;
    private ConstraintLayout bottomLayout;
    private View ordersButton;
    private CrewType currentCrewType;
    private TextView ordersCountView;
    private Handler menuHandler;
    private View arrivalView;
    private Runnable menuRunnable;
    private TextView addressText;
    private boolean isResumed;
    private ConstraintLayout currentLocationButton;
    private boolean addressMissing;
    private PinView pinView;
    private boolean needsMainMenuRefresh;
    private Button actionButton;
    private j8.b_2 connectionDisposable;
    private SuggestView suggestView;
    private View currentLocationClickable;
    private ImageView currentLocationIcon;
    private Handler delayHandler;
    private Runnable delayRunnable;
    private boolean alertShown;
    private boolean pinAwaitingSettle;
    private boolean backPressed;
    private j8.b_2 costRefreshDisposable;
    private j8.b_2 crewsDisposable;
    private j8.b_2 addressSubscription;
    private j8.b_2 listSubscription;
    private Handler longPressHandler;
    private Runnable longPressRunnable;
    private j8.b_2 autoOrderDisposable;
    private boolean initialLoadDone;
    private boolean cityCirclePending;
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    private Handler pinHandler;
    private Runnable pinRunnable;
    private Runnable deferredPaymentAction;
    private Handler geocodeHandler;
    private Runnable geocodeRunnable;
    private boolean errorDialogShown;
    private j8.b_2 bonusCardsSubscription;
    private j8.b_2 heightSubscription;
    private Handler cityHandler;
    private Runnable cityRunnable;
    private int orderCount;
    private int pendingCount;
    private boolean pendingGeocode;
    private boolean isCreatingAddress;
    private CityInfo pendingCity;
    /**
     * Every subscription made here is added to this container, so disposing it in one place stops
     * all pending callbacks from reaching this activity.
     */
    private final j8.a_2 disposables = new j8.a_2();
    private boolean crewSelectionPending = false;
    /**
     * Starts true so the first location fix is treated differently from later ones.
     */
    private boolean awaitingFirstLocation = true;
    private final b_2 crewTypeSubject = b_2.j0();

    private void initCurrentLocation() {
        currentLocationButton = findViewById(R.id.find_current_location_button);
        mainMenu.attachLocationButton(currentLocationButton);
        currentLocationButton.setVisibility(View.VISIBLE);
        currentLocationClickable.setOnClickListener(this::onCurrentPositionClicked);

        Drawable tintedDrawable = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        currentLocationIcon.setImageDrawable(tintedDrawable);
    }

    /**
     * The map argument is not used; the orders are requested for whichever bundle the service has
     * selected at call time.
     */
    private static v_2 requestBundleOrders(JaldaToService service, Map map) {
        return service.requestOrders(service.getSelectedBundle()).C(f9.a_2.b());
    }

    private void refreshPin() {
        pinView.stopAnimation();
    }

    private void refreshOrderAndBlocks() {
        refreshOrderState();
        updateCrewTypesSwitch();
        updateBonusesBlock();
    }

    /**
     * Both mapView and mainMenu must exist; before views are bound this returns silently instead
     * of failing. The pin is put back to point 0 after focus moves to departure.
     */
    private void resetPinToDeparture() {
        if (mapView == null || mainMenu == null) {
            return;
        }
        AddressFocus focusType = AddressFocus.DEPARTURE;
        mapView.setAddressTypeToSelectByMoving(focusType);
        mapView.focusAddress(focusType);
        mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
        pinView.setPoint(0);
    }

    private void resetMainMenu() {
        mainMenu.setDisplayingType(OrderScreen.NOTHING_SELECTED);
        mainMenu.resetState();
        mainMenu.setControlsEnabled(true);
    }

    /**
     * The pin is lowered only when the activity is interactive, the address has been determined
     * and a departure address exists; in any other case it stays where it is.
     */
    private void lowerPinIfNeeded() {
        if (!isInteractive()) {
            return;
        }
        if (OrderProvider.getInstance().isAddressDetermined()) {
            if (OrderProvider.getInstance().getDepartureAddress() != null) {
                pinView.animateDown(this::refreshPin);
            }
        }
    }

    private static void logError(Throwable throwable) {
        Logger2.getInstance().logException(throwable);
    }

    private void resetDepartureMode() {
        setDepartureSelectingMode();
        if (mainMenu != null) {
            mainMenu.resetAddresses();
        }
    }

    private void showPromoAppliedSnackbar() {
        Snackbar snackbar = Snackbar.make(rootView, R.string.code_applied_success_msg, Snackbar.LENGTH_SHORT);
        snackbar.setAction(R.string.code_applied_action_msg, v -> onPaymentOptionsClick(v));
        snackbar.show();
    }

    private void initOrdersButton() {
        ordersButton = findViewById(R.id.orders_button);
        View touchArea = findViewById(R.id.orders_clickable);
        touchArea.setOnClickListener(this::onCurrentOrdersClicked);
        ordersCountView = findViewById(R.id.orders_count);
        updateOrdersCounter();

        TextView titleView = findViewById(R.id.orders_title);
        // Caps the title at about 36% of the screen width; on a 1080 px wide screen, 1080 / 2.75
        // gives 392 px after truncation to int.
        titleView.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        titleView.setText(R.string.orders_button_title);
    }

    /**
     * The list itself is ignored. The main menu is reset one second later through a new Handler,
     * after the initial state and the main panel are already shown, so the reset runs last.
     */
    private void onBundlesLoaded(List<?> ignored) {
        if (mainMenu != null) {
            Handler h = new Handler();
            h.postDelayed(this::resetMainMenu, 1000);
        }
        resetToInitialState();
        mainMenu.showMainPanel();
    }

    private void refreshPinAddress() {
        pinView.stopAnimation();
    }

    private static boolean shouldRetryBundles(MainActivity activity, Throwable error) {
        return activity.handleRequestError(error);
    }

    /**
     * Only clears the refresh scheduled by scheduleRefreshAll; when nothing is pending both fields
     * stay null and this does nothing.
     */
    private void cancelPendingRequests() {
        if (refreshHandler != null && refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler = null;
            refreshRunnable = null;
        }
    }

    /**
     * The flag is set before the null checks, so a call with a missing city still blocks any later
     * dialog from this activity. The dialog cannot be cancelled; the user must answer yes or no.
     */
    private void showCityChangeDialog(CityInfo city) {
        if (cityDialogShown) {
            return;
        }
        cityDialogShown = true;
        VtmSelector selector = VtmSelector.getInstance();
        CityInfo currentCity = selector.getSelectedCityInGroup();
        if (city == null || currentCity == null) {
            return;
        }
        String msg = CityDialogText.buildChangeCityMessage(currentCity.getName(), city.getName());
        new ConfirmDialog.AlertDialogBuilder(MainActivity.this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, this::openCrewSelection)
                .setNegativeButton(android.R.string.no, this::clearPendingFlag)
                .setCancelable(false)
                .show(ConfirmDialog.AlertDialogBuilder.getDefaultTag());
    }

    /**
     * Shortcuts are built only when the order provider allows them and special transport is not
     * active. Saved addresses load off the main thread and the result comes back on the main
     * thread; a load failure is only logged.
     */
    private void updateShortcuts() {
        if (OrderProvider.getInstance().isShortcutsAvailable() && !JaldaToService.getInstance().isActive()) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List shortcuts = new ArrayList<>();
            t_2 addressesRequest = SavedAddressesProvider.getInstance().loadAddresses().C(f9.a_2.b()).t(i8.a_2.a());
            Logger2 logger = Logger2.getInstance();
            j8.b_2 disposable = addressesRequest.A(
                    all -> buildShortcuts(this, shortcuts, shortcutManager, (List) all),
                    error -> logger.logException((Throwable) error));
            disposables.c(disposable);
        }
    }

    /**
     * Errors are told apart by their message text, so these exact strings must match what the
     * request side throws. A null message always falls through to the generic error.
     */
    private void handleCreateOrderError(Throwable error) {
        if (error.getMessage() != null && error.getMessage().equals("special transport unavailable")) {
            showSpTransUnavailableDialog();
            mainMenu.resetRouteSelection();
            mainMenu.setControlsEnabled(true);
        } else if (error.getMessage() != null && error.getMessage().startsWith("attr error")) {
            showRouteErrorDialog(error.getMessage());
        } else {
            showCreateOrderError();
        }
    }

    private void resetPager() {
        if (mainMenu != null) {
            mainMenu.showFirstPage();
        }
    }

    /**
     * Every error is passed to shouldRetryOrderRequest, and the retry waits 3000 ms after that.
     */
    private kb.a_2 createOrderRetry(g8.f_2 errorStream) {
        return errorStream
                .C(error -> shouldRetryOrderRequest(this, (Throwable) error))
                .q(3000L, TimeUnit.MILLISECONDS);
    }

    public static void startMainActivity(Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        restartPending = false;
        context.startActivity(intent);
    }

    /**
     * A new handler and runnable replace the old ones without cancelling them, so calling this
     * twice within 150 ms can run refreshAll twice.
     */
    private void scheduleRefreshAll() {
        refreshHandler = new Handler();
        refreshRunnable = this::refreshAll;
        refreshHandler.postDelayed(refreshRunnable, 150);
    }

    /**
     * Does nothing when flag is false. Bundles are loaded, each mapped to its orders off the main
     * thread, and the result is delivered on the main thread; any failure goes through the same
     * handler as order creation.
     */
    private void loadBundles(boolean flag) {
        if (flag) {
            JaldaToService service = JaldaToService.getInstance();
            j8.b_2 disposable = service.loadOrderBundles()
                    .C(f9.a_2.b())
                    .l(response -> loadOrderBundle(service, (CreateOrderBundleResponse) response))
                    .l(map -> mapBundlesToOrders(service, (Map) map))
                    .t(i8.a_2.a())
                    .A(list -> onSpecialOrdersLoaded(this, (List) list),
                            error -> handleCreateOrderError((Throwable) error));
            disposables.c(disposable);
        }
    }

    private void animateMenu() {
        mainMenu.animateIn();
    }

    /**
     * A null list counts as zero, the same as an empty one.
     */
    private void updateOrderCount(List<?> list) {
        orderCount = list != null && !list.isEmpty() ? list.size() : 0;
    }

    /**
     * Back press order: an open drawer is closed first, then an open menu step, and only then the
     * activity itself is left, with exitCallback cleared beforehand.
     */
    private void finishOrExit() {
        if (drawerLayout != null && drawerLayout.A(Gravity.START)) {
            closeDrawers();
        } else if (mainMenu != null && mainMenu.hasOpenedStep()) {
            closeCurrentStep();
        } else {
            exitCallback = null;
            super.onBackPressed();
        }
    }

    /**
     * Cancels any earlier pending city selection before scheduling, so only the most recent delay
     * takes effect.
     */
    private void scheduleSelectCityByDeparture(long delay) {
        if (cityHandler != null && cityRunnable != null) {
            cityHandler.removeCallbacks(cityRunnable);
        }
        cityHandler = new Handler();
        cityRunnable = this::selectCityByDeparture;
        cityHandler.postDelayed(cityRunnable, delay);
    }

    /**
     * Runs only for an authorized client with loaded client info. A deep-link code takes priority
     * over the stored code, and a code equal to the last one applied is skipped so it is not sent
     * twice.
     */
    private void applyStoredPromoCode() {
        AuthManager authManager = AuthManager.getInstance();
        PromotionFacade promotionFacade = PromotionFacade.getInstance();

        if (!authManager.isAuthorized()) {
            return;
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return;
        }

        String code = PromotionFacade.getInstance().getEnteredCode();
        // Falls back to the stored code when nothing was entered, so the self-referral check below
        // covers both sources.
        if (code == null || code.isEmpty()) {
            code = authManager.getPromoCode();
        }

        // The client's own referral code is never applied to themselves
        String ownReferralCode = ClientInfoManager.getInstance().getClientInfo().getRefCodeForSharing();
        if (code != null && !code.isEmpty() && ownReferralCode != null
                && !ownReferralCode.isEmpty()
                && code.equalsIgnoreCase(ownReferralCode)) {
            authManager.clearPromoCode();
            return;
        }

        // A code can be applied when promo codes are allowed, or when referral codes are allowed
        // and no referral code has been used yet.
        boolean canPromo = clientInfo.isCanUsePromoCodes();
        boolean canReferral = clientInfo.isCanUseReferralCodes();
        boolean referralUsed = promotionFacade.isReferralCodeUsed();
        if (!authManager.hasDeepLinkPromoCode() && (authManager.getPromoCode() == null || authManager.getPromoCode().isEmpty())) {
            return;
        }
        if (!canPromo && (!canReferral || referralUsed)) {
            return;
        }

        String pending;
        if (authManager.getDeepLinkPromoCode() != null && !authManager.getDeepLinkPromoCode().isEmpty()) {
            pending = authManager.getDeepLinkPromoCode();
        } else {
            pending = authManager.getPromoCode();
        }

        String lastUsed = PromotionFacade.getInstance().getLastAppliedCode();
        if (pending == null || pending.isEmpty() || pending.equals(lastUsed)) {
            return;
        }

        // The code is marked as applying before the 3000 ms timer starts, so the state is already
        // set while the request waits.
        authManager.markPromoCodeApplying();

        String codeToApply = pending;
        // The code goes out once after a 3000 ms delay, on a background scheduler, and the
        // response comes back on the main thread.
        o_2 observable = o_2.c0(3000L, TimeUnit.MILLISECONDS)
                .B(tick -> applyPromoCode(promotionFacade, codeToApply, (Long) tick))
                .a0(f9.a_2.b())
                .S(i8.a_2.a());

        Logger2 logger = Logger2.getInstance();
        j8.b_2 disposable = observable.X(
                response -> applyPromoCodeResponse(this, authManager, codeToApply, (CodeResponse) response),
                error -> logger.logException((Throwable) error));
        disposables.c(disposable);
    }

    /**
     * The userVisible argument is ignored; nearby crews are always loaded.
     */
    private static g8.n_2 loadCrewsForDisplay(Boolean userVisible) {
        return CrewsManager.getInstance().loadNearbyCrews().E();
    }

    private void updateBottomMargin() {
        int bottomMargin = calculateBottomMargin();
        ViewTransitions.setBottomMargin(currentLocationButton, bottomMargin);
    }

    private static boolean shouldRetryOrders(MainActivity activity, Throwable error) {
        return activity.handleRequestError(error);
    }

    private void runChecksWithMode() {
        runOrderChecks(this::onModeChanged);
    }

    /**
     * Google Pay is marked as selected and the card info is stored before the token is checked, so
     * a cancelled or empty result still leaves them set. Only a non-empty token clears the pending
     * flag and continues the payment.
     */
    private void handleSelectionResult(Intent data) {
        mainMenu.setControlsEnabled(true);
        OrderProvider.getInstance().setGooglePaySelected(true);
        PaymentData paymentData = PaymentData.getFromIntent(data);
        String token = parseToken(paymentData);
        PaymentController.getInstance().getGooglePayData().setgPayCardInfo(parseCardInfo(paymentData));

        if (paymentData == null || TextUtils.isEmpty(token)) {
            return;
        }

        PaymentController.getInstance().getGooglePayData().setgPayToken(token);
        OrderProvider.getInstance().setGooglePayPending(false);
        continueWithGooglePay();
    }

    /**
     * Each step opens only when it can be shown: requirements need a non-empty list for the crew
     * type, and the pre-order time needs that feature enabled, otherwise the menu falls back to no
     * step. The saved dialog state is cleared afterwards in every case.
     */
    private void applyOrderState(OrderState orderState) {
        if (mainMenu == null) {
            return;
        }
        restoreOrderState(orderState);
        if (orderState.isSelectingRequirements()) {
            CrewType crewType = CrewTypesCache.getInstance().getById(orderState.getCrewTypeId());
            List requirements = RequirementsRepository.getInstance().getRequirements(crewType);
            if (requirements != null && !requirements.isEmpty() && mainMenu != null) {
                mainMenu.openStep(OrderStep.SELECTING_REQUIREMENTS);
            }
        } else if (orderState.isSelectingPreOrderTime()) {
            if (OrderProvider.getInstance().isPreOrderTimeEnabled()) {
                if (mainMenu != null) {
                    mainMenu.openStep(OrderStep.SELECTING_PRE_ORDER_TIME);
                }
            } else if (mainMenu != null) {
                mainMenu.openStep(OrderStep.NOTHING_SELECTED);
            }
        } else if (orderState.isSelectingPayment() || orderState.isSelectingComment()
                || orderState.isSelectingAddress() || orderState.isSelectingCrewGroup()) {
            if (mainMenu != null) {
                mainMenu.openStep(OrderStep.NOTHING_SELECTED);
            }
        }
        OrderProvider.getInstance().clearOrderDialog();
    }

    private g8.n_2 reloadCrews(List list) {
        return loadAvailableCrews();
    }

    private void hidePinIfNeeded() {
        if (!OrderProvider.getInstance().isPinFixed()) {
            ViewTransitions.animateVisibility(pinView, false, null);
        }
        updateMapControls();
    }

    private kb.a_2 createSpecialRetry(g8.f_2 errorStream) {
        return errorStream
                .C(error -> shouldRetrySpecialRequest(this, (Throwable) error))
                .q(3000L, TimeUnit.MILLISECONDS);
    }

    private void showCreateOrderError() {
        mainMenu.setControlsEnabled(true);
        if (!isStillVisible()) {
            return;
        }
        showErrorSnackbar(rootView, R.string.available_crews_status_create_order_error_message, true);
    }

    /**
     * Chain order matters: the transaction is loaded, registered with the currency and followed by
     * device info, then the order is checked and confirmed; the result and any error are handled
     * on the main thread.
     */
    private void startGooglePayFlow() {
        PaymentController paymentController = PaymentController.getInstance();
        String currency = PaymentController.getInstance().getCurrencyCode(MainActivity.this);
        j8.b_2 disposable = paymentController.loadGpayTransaction()
                .l(transaction -> registerGpayTransaction(currency, (GpayTransaction) transaction))
                .l(info -> sendDeviceInfo((DeviceInfo) info))
                .t(i8.a_2.a())
                .C(f9.a_2.b())
                .h(response -> checkOrderForCreating(this, (OrderForCreatingResponse) response))
                .l(response -> confirmGpayOrder(this, paymentController, (OrderForCreatingResponse) response))
                .t(i8.a_2.a())
                .A(result -> onGpayOrderCreated(this, (Boolean) result),
                        error -> onGpayOrderError(this, (Throwable) error));
        disposables.c(disposable);
    }

    /**
     * When the service is enabled, the push token and topic are cleared and only the payment
     * options are toggled; stored order state and promo codes are not processed on that path.
     */
    private void handleOrderStateFlow() {
        OrderState orderState = OrderProvider.getInstance().getOrderDialog();
        if (isServiceEnabled()) {
            PushProvider.getInstance().setPushToken(null);
            PushProvider.getInstance().setPushTopic(null);
            togglePaymentOptions();
            return;
        }

        if (orderState == null || orderState.isEmpty()) {
            applyStoredPromoCode();
            return;
        }

        applyOrderState(orderState);
    }

    private g8.n_2 reloadCrewTypes(TaxophoneTimeZone zone) {
        return createCrewTypesRequest().E();
    }

    private void refreshPinView() {
        pinView.stopAnimation();
    }

    private v_2 loadOrders(List list) {
        return createOrdersRequest().C(f9.a_2.b());
    }

    /**
     * Suggests whose route id is unknown to the route manager are dropped; the first remaining one
     * becomes the selected route. A stop id of null or 0 means no stop.
     */
    private void applyRouteInfo() {
        if (lastRouteInfo != null) {
            RouteManager routeManager = RouteManager.getInstance();
            List<RouteSuggest> suggests = lastRouteInfo.getRouteSuggests();
            if (!CollectionUtils.isEmpty(suggests)) {
                List<RouteTransportSuggest> suggestions = new ArrayList<>();
                for (RouteSuggest suggest : suggests) {
                    long routeId = suggest.getRouteId();
                    boolean backWay = suggest.isBackWay();
                    Route route = routeManager.getRoute(routeId);
                    if (route != null) {
                        // The flag is inverted here, so a suggest with backWay set becomes a
                        // transport suggest with false.
                        RouteTransportSuggest routeSuggest = new RouteTransportSuggest(route, !backWay);
                        suggestions.add(routeSuggest);
                    }
                }
                routeManager.setRouteSuggests(suggestions);
                if (!CollectionUtils.isEmpty(suggestions)) {
                    RouteTransportSuggest selected = suggestions.get(0);
                    routeManager.setSelectedRoute(selected.getRoute());
                    if (mainMenu != null) {
                        mainMenu.showRouteSuggests();
                    }
                }
            }
            Long sourceId = lastRouteInfo.getSourceStopId();
            if (sourceId != null && sourceId != 0L) {
                Stop stop = routeManager.getStop(sourceId);
                if (stop != null) {
                    routeManager.setSourceStop(stop);
                }
            }
            Long destId = lastRouteInfo.getDestStopId();
            if (destId != null && destId != 0L) {
                Stop stop = routeManager.getStop(destId);
                if (stop != null) {
                    routeManager.setDestStop(stop);
                }
            }
        }
        lastRouteInfo = null;
    }

    public static void startMainActivityRestart(Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        restartPending = true;
        context.startActivity(intent);
    }

    /**
     * The parent gets the opposite enabled, clickable and focusable state from the button, and is
     * dimmed to 65% alpha while the button is disabled.
     */
    private void setLocationButtonEnabled(boolean enabled) {
        if (currentLocationClickable != null) {
            currentLocationClickable.setEnabled(enabled);
            currentLocationClickable.setClickable(enabled);
            currentLocationClickable.setFocusable(enabled);
            View parentView = (View) currentLocationClickable.getParent();
            if (parentView != null) {
                parentView.setAlpha(enabled ? 1f : 0.65f);
                parentView.setEnabled(!enabled);
                parentView.setClickable(!enabled);
                parentView.setFocusable(!enabled);
            }
        }
    }

    private void onPreliminaryInfo(OrderPreliminaryInfo info) {
        runChecksWithMode();
    }

    private void resetPinAfterAnimation() {
        if (pinView != null && pinView.isRaised()) {
            pinView.animateDown(this::refreshPinView);
            updatePinState();
        }
    }

    /**
     * A null map counts as zero, the same as an empty one.
     */
    private void updatePendingCount(Map<?, ?> map) {
        pendingCount = map != null && !map.isEmpty() ? map.size() : 0;
    }

    private void trackAuctionCrewGroupSelect() {
        AnalyticsManager.getInstance().trackCustomEvent("on_auction_crewgroup_select", new Bundle());
    }

    public static void startWithRoute(Context context, RouteInfo routeInfo) {
        lastRouteInfo = routeInfo;
        restartPending = true;
        context.startActivity(new Intent(context, MainActivity.class));
    }

}
