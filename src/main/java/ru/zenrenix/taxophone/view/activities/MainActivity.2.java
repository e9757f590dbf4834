package ru.zenrenix.taxophone.view.activities;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import analytics.AnalyticsManager;

import auth.AuthManager;

import citypicker.CityPickerListener;

import client.ClientInfoManager;

import codes.CodeService;

import crews.CrewsProvider;

import app.tracking.CrewTypesCache;

import dialogs.AddressSelectDialog;
import dialogs.InsufficientFundsDialog;
import dialogs.LoadingDialog;
import dialogs.OrderActionDialog;
import dialogs.OrderDialog;

import g8.v_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import launch.LaunchState;

import logging.ErrorLogger;

import mainmenu.DisplayingType;
import mainmenu.MenuStep;

import app.order.OrderProvider;

import app.orders2.PaymentController;

import route.RouteManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRequests;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDexTimestamped;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.ViewSizeUtils;
import ru.zenrenix.taxophone.view.activities.base.LocationActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.transport.special.JaldaToService;

import transport.TransportSettings;

/**
 * Main map screen: it joins the map, the main menu, the pin, the crew markers and the order
 * dialogs, and every Rx subscription it starts is collected in disposables.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends OrderChecksActivity
        implements MainMenuView.MainMenuActions, MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener,
        AddressSelectDialog.Callback, CityPickerListener, LoadingDialog.Listener, OrderDialog.Callback,
        CrewTypesSwitch.SwitchListener {

    private boolean isCreatingAddress;
    private MapViewBase mapView;
    MainMenuView mainMenu;
    private View ordersBadge;
    private TextView ordersBadgeText;
    private PinView pinView;
    private boolean initialLoadDone;
    private LoadingDialog crewSelectDialog;
    private Runnable delayedRunnable;
    private j8.b_2 crewsMapDisposable;
    private j8.b_2 crewsDisposable;
    private j8.b_2 autoOrderDisposable;
    private j8.b_2 costRefreshDisposable;
    private Handler delayHandler;
    private Runnable preliminaryInfoRunnable;
    private j8.b_2 loadingDisposable;
    private j8.b_2 profileDisposable;
    private int orderCount;
    private int pendingCount;
    /**
     * Subscriptions started here are added to this composite, so they can be disposed together
     * rather than one by one.
     */
    private final j8.a_2 disposables = new j8.a_2();
    private boolean awaitingFirstLocation = true;

    public static g8.n_2 createTimeZoneSourceOf(MainActivity activity, TaxophoneTimeZone zone) {
        return activity.createTimeZoneSource(zone);
    }

    /**
     * Returns the input list itself, not a copy, when it is null or empty or no hidden crew type
     * is set. Otherwise it keeps only the non-null crews whose group id equals the type id; the
     * result may be empty.
     */
    private List<CrewInfo> filterCrewsByType(List<CrewInfo> crews) {
        CrewType crewType = getHiddenCrewType();
        if (crews == null || crews.isEmpty() || crewType == null) {
            return crews;
        }
        List<CrewInfo> filtered = new ArrayList<>();
        for (CrewInfo crew : crews) {
            // getCrewTypeId() is unboxed through intValue(), so a crew type with a null id throws
            // here instead of matching nothing.
            if (crew != null && crew.getCrewGroupId() == crewType.getCrewTypeId().intValue()) {
                filtered.add(crew);
            }
        }
        return filtered;
    }

    private void handleError(Throwable throwable) {
        // The current GUID is cleared before any dialog is shown, on every error path, so a failed
        // creation never leaves a stale GUID behind.
        OrderProvider.getInstance().clearCurrentGuid();
        if (throwable instanceof OrderRequests.RequestException) {
            showOrderCreationError(new OrderErrorListener(this));
        } else if (throwable instanceof AuthErrors.BlacklistedException) {
            showBlackListDialog();
        } else {
            showGenericError();
        }
    }

    private void detachMainMenu() {
        if (mainMenu != null) {
            detachMenuView(mainMenu);
        }
    }

    /**
     * The map argument is not read; the count comes only from the orderCount and pendingCount
     * fields. For example, 2 orders plus 1 pending gives a badge of 3.
     */
    private void updateOrdersBadge(Map map) {
        int count = orderCount + pendingCount;
        boolean alwaysShown = JaldaToService.getInstance().isBadgeAlwaysShown();
        // The badge stays visible at a count of 0 when the special transport service says it is
        // always shown.
        ordersBadge.setVisibility(alwaysShown || count > 0 ? View.VISIBLE : View.GONE);
        updateBadge(count, ordersBadgeText);
    }

    /**
     * Only "referral" and "promo" are tracked; null, empty or any other kind is ignored.
     */
    private void handleCodeKind(String kind) {
        if (kind == null || kind.isEmpty()) {
            return;
        }
        AnalyticsManager analytics = AnalyticsManager.getInstance();
        if (kind.equals("referral")) {
            analytics.trackReferralCode();
        } else if (kind.equals("promo")) {
            analytics.trackPromoCode();
        }
    }

    /**
     * Uses its own main-looper handler, so this post is not tracked by delayHandler and is not
     * cancelled with the preliminary info load.
     */
    private void scheduleDelayedCheck() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> runDelayedCheck(), 1000L);
    }

    public static g8.p_2 activateCodeSourceOf(CodeService service, String code, Long tick) {
        return activateCodeSource(service, code, tick);
    }

    public static void onCodeActivatedOf(MainActivity activity, AuthManager authManager, String code,
            CodeResponse response) {
        activity.onCodeActivated(authManager, code, response);
    }

    public static void onCodeActivationErrorOf(MainActivity activity, Throwable throwable) {
        activity.onCodeActivationError(throwable);
    }

    /**
     * The exit activity is launched before the result code 1 is set and the activity finishes.
     */
    private void finishWithResult() {
        launchExitActivity();
        setResult(1);
        finish();
    }

    /**
     * The isRegistered argument is not read. For registered users the result is true only with a
     * token and a user that is not ready to use. The auth screen is opened whenever that result is
     * false.
     */
    private boolean checkAuthState(Boolean isRegistered) {
        boolean authenticated = AuthManager.getInstance().hasToken();
        if (isRegisteredUser()) {
            boolean validUser = AuthManager.getInstance().isReadyToUse();
            if (!authenticated || validUser) {
                AuthActivity.startWithBackToUserInfo(this, true);
            }
            return authenticated && !validUser;
        }
        return authenticated;
    }

    private void moveToPosition(MapGeoPosition position) {
        geocodeCurrentPosition(position);
    }

    private static boolean handleCommonErrorOf(MainActivity activity, Throwable throwable) {
        return activity.handleCommonError(throwable);
    }

    private void trackCreateOrderClick() {
        AnalyticsManager.getInstance().trackCustomEvent("on_create_order_btn_click", new Bundle());
    }

    /**
     * Loads the profile only once per live subscription. It needs a token, needs transport enabled
     * or buses selected, and is skipped when special destinations are enabled.
     */
    private void loadClientProfile() {
        if (!AuthManager.getInstance().hasToken()) {
            return;
        }
        if (!TransportSettings.getInstance().isTransportEnabled() && !CrewTypesCache.getInstance().isBusesSelected()) {
            return;
        }
        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            return;
        }
        // A non-null disposable means a load has already been started, so a repeated call does
        // nothing.
        if (profileDisposable != null) {
            return;
        }
        // The load runs on the f9 scheduler and its callbacks are delivered on the i8 scheduler.
        profileDisposable = AuthManager.getInstance().loadProfile().N().D(f9.a_2.b()).u(i8.a_2.a())
                .B(this::onProfileLoaded, error -> logProfileError(error));
        disposables.c(profileDisposable);
    }

    public static void applySwitchStateOf(MainActivity activity, boolean state) {
        activity.applySwitchState(state);
    }

    public static v_2 processCreatedOrderOf(MainActivity activity, PaymentController controller,
            OrderForCreatingResponse response) {
        return activity.processCreatedOrder(controller, response);
    }

    /**
     * A city from the selected VTM's list is preferred, then one from the visible cities. The
     * visible cities are searched only when the VTM has a non-empty city list. If nothing matches,
     * the argument is returned unchanged.
     */
    private CityInfo findMatchingCity(CityInfo cityInfo) {
        VtmInfo vtm = VtmSelector.getInstance().getSelectedVtmInGroup();
        if (vtm == null) {
            return cityInfo;
        }
        List<CityInfo> cities = vtm.getCities();
        if (cities != null && !cities.isEmpty()) {
            for (CityInfo city : cities) {
                if (city != null && city.equals(cityInfo)) {
                    return city;
                }
            }
            for (CityInfo city : VtmSelector.getInstance().getVisibleCities(false)) {
                if (city != null && city.equals(cityInfo)) {
                    return city;
                }
            }
        }
        return cityInfo;
    }

    /**
     * The isAuthorized argument is not read; the source starts with TRUE before the authorization
     * flowable's own values.
     */
    private static g8.n_2 createAuthorizedSource(Boolean isAuthorized) {
        return OrderProvider.getInstance().getAuthorizationFlowable().K(Boolean.TRUE).E();
    }

    private void showPaymentOptions() {
        if (mainMenu != null) {
            mainMenu.showStep(MenuStep.SELECTING_PAYMENT_OPTIONS);
        }
    }

    // Keeps retrying while the error is handled, with a 3 second pause between attempts
    private kb.a_2 createCrewsRetry(g8.f_2 errors) {
        // Each error goes through canRetryCrews, and every retry is delayed by 3000 ms.
        return errors.C(error -> canRetryCrews(this, error)).q(3000L, TimeUnit.MILLISECONDS);
    }

    private void trackPreScreenOpen() {
        if (OrderProvider.getInstance().isPreScreenEnabled()) {
            AnalyticsManager.getInstance().trackCustomEvent("on_pre_screen_open", new Bundle());
        }
    }

    /**
     * Starts the crew-on-map pipeline: order points, then crews data, then marker updates. It
     * needs a token and the crews-on-map setting. Unlike loadCrews, it does not check for an
     * existing subscription before replacing crewsMapDisposable.
     */
    private void startOrdersLoading() {
        OrderProvider order = OrderProvider.getInstance();
        if (!AuthManager.getInstance().hasToken()) {
            return;
        }
        if (!order.isCrewsOnMapEnabled()) {
            return;
        }
        crewsMapDisposable = order.getOrderPointsFlowable()
                .q0(f9.a_2.b())
                .i0(source -> createOrderPointsRepeatOf(this, source))
                .w(list -> onOrderPointsChanged(this, list))
                .q0(f9.a_2.b())
                .i0(source -> createCrewsRepeat(this, source))
                .L(list -> createCrewsDataSource(this, list))
                .w(map -> processCrewsDataOf(this, map))
                .X(i8.a_2.a())
                .m0(map -> onCrewsDataReady(this, map), error -> onCrewsDataError(this, error));
        disposables.c(crewsMapDisposable);
    }

    public static void processCrewsDataOf(MainActivity activity, Map map) {
        activity.processCrewsData(map);
    }

    private PropertyAnimation.EndListener wrapAnimationCallback(PropertyAnimation.EndListener listener) {
        return () -> runAnimation(listener);
    }

    /**
     * Rebuilds the dynamic launcher shortcuts from history addresses in the selected city, ordered
     * by last trip date.
     */
    private void updateShortcuts(List<ShortcutInfo> shortcuts, ShortcutManager shortcutManager,
            List<HistoryAddress> historyAddresses) {
        // An empty or missing history clears all dynamic shortcuts rather than leaving old ones in
        // place.
        if (historyAddresses == null || historyAddresses.isEmpty()) {
            shortcutManager.removeAllDynamicShortcuts();
            return;
        }
        CityInfo selectedCity = VtmSelector.getInstance().getSelectedCityInGroup();
        List<HistoryAddress> filtered =
                SavedAddressesProvider.getInstance().filterByCity(historyAddresses, selectedCity);
        // Sorting happens in place on the list that filterByCity returned.
        Collections.sort(filtered, new HistoryAddress.LastTripDateComparator());

        for (HistoryAddress address : filtered) {
            String name = address.getName();
            // Entries without a name are skipped, and the list is capped at 5 shortcuts. Entries
            // already in the passed list count toward that cap.
            if (name == null || name.isEmpty() || shortcuts.size() >= 5) {
                continue;
            }
            // The shortcut id is the address id turned into a string, so two addresses with the
            // same id give duplicate ids.
            ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "" + address.getId())
                    .setShortLabel(name)
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                    .setIntent(createShortcutIntent(address.getId().intValue()))
                    .build();
            shortcuts.add(shortcut);
        }
        // Existing shortcuts are removed first, so the new list replaces them instead of being
        // merged with them.
        shortcutManager.removeAllDynamicShortcuts();
        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    private void resetPinState() {
        pinView.stopAnimation();
        pinView.resetPosition();
    }

    private void onCrewsLoaded(List<CrewInfo> crews) {
        CrewsProvider.getInstance().setCrewsShown(true);
        if (mapView != null) {
            mapView.redrawMarkers();
        }
    }

    private void trackMainScreenOpened() {
        AnalyticsManager.getInstance()
                .setCurrentScreen(this, ScreenIds.MAIN_SCREEN, getClass(), new Bundle());
    }

    /**
     * Subscribes to crew updates at most once, while crewsDisposable is non-null. It needs a token
     * and an enabled provider.
     */
    private void loadCrews() {
        if (!AuthManager.getInstance().hasToken()) {
            return;
        }
        CrewsProvider provider = CrewsProvider.getInstance();
        if (!provider.isEnabled()) {
            return;
        }
        if (crewsDisposable == null) {
            crewsDisposable = provider.getCrewsUpdates().o()
                    .y(errors -> createCrewsRetryOf(this, errors))
                    .D(f9.a_2.b())
                    .f(provider.getUpdateTrigger())
                    .q0(f9.a_2.b())
                    .X(i8.a_2.a())
                    .m0(list -> onCrewsUpdated(this, list), ErrorLogger.getInstance()::log);
            disposables.c(crewsDisposable);
        }
    }

    public static kb.a_2 createOrderPointsRepeatOf(MainActivity activity, g8.f_2 source) {
        return activity.createOrderPointsRepeat(source);
    }

    public static void handlePermissionResultOf(MainActivity activity, u7.a_2 permission) {
        activity.handlePermissionResult(permission);
    }

    /**
     * Buses take precedence over special destinations. AUTO is the fallback when neither is
     * active.
     */
    private CrewTypesSwitch.SwitchSelection getCrewTypesSwitchMode() {
        if (CrewTypesCache.getInstance().isBusesSelected()) {
            return CrewTypesSwitch.SwitchSelection.BUS;
        }
        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            return CrewTypesSwitch.SwitchSelection.SPECIAL;
        }
        return CrewTypesSwitch.SwitchSelection.AUTO;
    }

    private void refreshAll() {
        resetGeocodeState();
        resetStateAfterRefresh();
    }

    /**
     * The pin is enabled only when there is no token. A lifted pin is dropped and then reset
     * through resetPinState.
     */
    private void updatePinState() {
        // pinView is dereferenced here before the null check two lines below, so a null pinView
        // throws at this line.
        pinView.setEnabledState(!AuthManager.getInstance().hasToken());
        pinView.setGeocodeInProgress(false);
        if (pinView != null && pinView.isLifted()) {
            pinView.drop(this::resetPinState);
        }
    }

    /**
     * The map keys must match the ones read back in applyCompanyData.
     */
    private static HashMap<String, Object> combineCompanyData(Customization customization,
            BradaDexTimestamped timestamped, Boolean serverTimeCheckSucceed) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("customization", customization);
        data.put("bradaDexTimestamped", timestamped);
        data.put("serverTimeCheckSucceed", serverTimeCheckSucceed);
        return data;
    }

    private void trackScreenMode() {
        Bundle params = new Bundle();
        params.putString("mode", OrderProvider.getInstance().isFastMode() ? "fast" : "full");
        AnalyticsManager.getInstance().trackCustomEvent("main_screen_mode", params);
    }

    private InsufficientFundsDialog.Listener createFundsListener() {
        return new InsufficientFundsDialog.Listener() {
            @Override
            public void onFillFunds() {
                // The selected crew is cleared both on refill and on dismissal, so the dialog
                // never leaves a crew selected.
                OrderProvider.getInstance().setSelectedCrew(null);
                FundsFillingActivity.launchNewOrder(MainActivity.this, null);
            }

            @Override
            public void onDismissed() {
                OrderProvider.getInstance().setSelectedCrew(null);
            }
        };
    }

    private void hidePinIfNeeded() {
        if (pinView != null && !pinView.isLifted()) {
            pinView.setLiftEnabled(false);
        }
    }

    /**
     * True prepares the order. With Google Pay available it requests payment and hides the footer;
     * otherwise it marks the order prepared and non-quick and opens crew selection. False
     * dismisses crew selection and shows the footer again.
     */
    private void onModeChanged(boolean isPreliminary) {
        if (isPreliminary) {
            prepareForOrder();
            if (canUseGooglePay()) {
                requestPayment();
                if (mainMenu != null) {
                    mainMenu.setFooterVisible(false);
                    // The timed update starts only when something is selected in the menu.
                    if (mainMenu.getDisplayingType() != DisplayingType.NOTHING_SELECTED) {
                        startTimedUpdate();
                    }
                }
            } else {
                OrderProvider.getInstance().setOrderPrepared(true);
                OrderProvider.getInstance().setQuickOrder(false);
                dismissAllDialogs();
                openCrewSelection();
            }
            if (mapView != null) {
                mapView.setFollowEnabled(true);
            }
        } else {
            if (crewSelectDialog != null) {
                crewSelectDialog.dismiss();
            }
            // This branch assumes mainMenu is non-null; unlike the other branch, it has no check.
            mainMenu.setFooterVisible(true);
        }
    }

    private void applyCompanyData(HashMap<String, Object> data) {
        applyCompanySettings((Customization) data.get("customization"),
                (BradaDexTimestamped) data.get("bradaDexTimestamped"),
                (Boolean) data.get("serverTimeCheckSucceed"));
    }

    private void refreshPaymentMethods() {
        PaymentController controller = PaymentController.getInstance();
        j8.b_2 disposable = ClientInfoManager.getInstance().loadClientData()
                .m(list -> createPaymentMethodsUpdateOf(controller, list))
                .D(f9.a_2.b())
                .u(i8.a_2.a())
                .B(this::onPaymentMethodsRefreshed, ErrorLogger.getInstance()::log);
        disposables.c(disposable);
    }

    /**
     * Each call replaces delayHandler and the runnable without cancelling the earlier post. The
     * load runs after 500 ms.
     */
    private void schedulePreliminaryInfoLoad() {
        delayHandler = new Handler();
        preliminaryInfoRunnable = this::loadPreliminaryInfo;
        delayHandler.postDelayed(preliminaryInfoRunnable, 500L);
    }

    public static void showPreliminaryInfoOf(MainActivity activity, OrderPreliminaryInfo info) {
        activity.showPreliminaryInfo(info);
    }

    public static kb.a_2 createPreliminaryRepeatOf(MainActivity activity, g8.f_2 source) {
        return activity.createPreliminaryRepeat(source);
    }

    public static void onVtmChangedOf(MainActivity activity, VtmInfo info) {
        activity.onVtmChanged(info);
    }

    private OrderActionDialog.Listener createOrderActionsListener() {
        return new OrderActionDialog.Listener() {
            @Override
            public void onRetry() {
                // The order is resumed only when a state exists and it is not completed.
                OrderState state = OrderProvider.getInstance().getOrderState();
                if (state != null && !state.isCompleted()) {
                    MainActivity.this.resumeOrder(state);
                }
            }

            @Override
            public void onCancel() {
                OrderProvider.getInstance().clearPendingOrder();
                OrderProvider.getInstance().setOrderPending(false);
                MainActivity.this.returnToMainState();
            }

            @Override
            public void onItemSelected(int index) {
                MainActivity.this.onItemSelected(index);
            }
        };
    }

    private static g8.p_2 activateCodeSource(CodeService service, String code, Long tick) {
        return service.activate(code).F();
    }

    /**
     * The list argument is not read; the payment methods are always reloaded with true.
     */
    private static g8.d_2 createPaymentMethodsUpdate(PaymentController controller, List list) {
        return controller.loadPaymentMethods(true).Q();
    }

    private static void logError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
    }

    private void removeMapFromParent() {
        if (mapView != null && mapView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }
    }

    /**
     * The subscription is disposed and the field is nulled, so a later start can tell that nothing
     * is running.
     */
    private void disposeAutoOrder() {
        j8.b_2 disposable = this.autoOrderDisposable;
        if (disposable != null) {
            disposable.f();
            this.autoOrderDisposable = null;
        }
    }

    public static g8.n_2 createRouteSourceForCrewsOf(RouteManager manager, List list) {
        return createRouteSourceForCrews(manager, list);
    }

    public static g8.n_2 createRouteSourceForCountOf(RouteManager manager, Integer count) {
        return createRouteSourceForCount(manager, count);
    }

    private int getMenuOffset() {
        return ViewSizeUtils.getOffset(
                ViewSizeUtils.getHeight(mainMenu.getTabsAndButtonView().getAdditionalGroup()),
                mainMenu.getCrewTypeViewHeight(), 0);
    }

    private void onCodeActivated(AuthManager authManager, String code, CodeResponse response) {
        authManager.clearCodeError();
        authManager.setActivatedCode(code);
        updatePromotionViews();
        handleCodeKind(response.getKind());
    }

    private void onPaymentMethodsRefreshed() {
        updatePaymentInfo();
        refreshOrderState();
    }

    private void applyMenuHeight(Integer height) {
        // A height of 0 or less is ignored. A null height throws when it is unboxed.
        if (mapView != null && height.intValue() > 0) {
            mapView.setBottomPadding(height);
            int margin = (int) getResources().getDimension(R.dimen.small_margin);
            // The bottom margin is the menu height plus the small_margin dimension. For example,
            // 300 plus 8 gives 308.
            setBottomMargin(height.intValue() + margin);
        }
    }

    /**
     * Does nothing while launch state is restoring or without fine location permission.
     */
    private void checkPermissionsAndLocation() {
        if (LaunchState.getInstance().isRestoring()) {
            return;
        }
        if (!hasFinePermissions()) {
            return;
        }
        // Validity is read before updateDepartureFromLocation runs, so that update cannot change
        // which branch is taken.
        boolean locationValid = isLocationStillValid();
        updateDepartureFromLocation(null);
        if (locationValid) {
            if (mainMenu != null) {
                mainMenu.postMenuUpdate(false);
            }
        } else {
            // A stale location triggers a fresh location request; a valid one only refreshes the
            // menu.
            requestLocationWithCallback(createUpdateLocationListener(), true);
        }
    }

    public static kb.a_2 createCrewsRetryOf(MainActivity activity, g8.f_2 errors) {
        return activity.createCrewsRetry(errors);
    }

    public static void onPreliminaryInfoErrorOf(MainActivity activity, Throwable throwable) {
        activity.onPreliminaryInfoError(throwable);
    }

    private LocationActivity.LocationCallback createLocationListener() {
        return location -> onLocationReceived(location);
    }

    private void runAnimation(PropertyAnimation.EndListener listener) {
        if (listener != null) {
            listener.onAnimationEnd();
        }
        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        }
    }

    /**
     * Either location permission triggers the first location check once, and only when it was
     * granted and launch is not restoring. Storage permissions are handled only below API 33.
     */
    private void handlePermissionResult(u7.a_2 result) {
        if (result.a.equals("android.permission.ACCESS_FINE_LOCATION")
                || result.a.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            handleLocationPermission(result);
            if (result.b && !initialLoadDone && !LaunchState.getInstance().isRestoring()) {
                // The flag is set before the check, so later permission results do not run the
                // check again.
                initialLoadDone = true;
                checkPermissionsAndLocation();
            }
        } else if (Build.VERSION.SDK_INT < 33
                && (result.a.equals("android.permission.WRITE_EXTERNAL_STORAGE")
                || result.a.equals("android.permission.READ_EXTERNAL_STORAGE"))) {
            handleStoragePermission(result);
        }
    }

    private void onPositionsChanged(MapGeoPosition[] positions) {
        if (isOrderContentVisible()) {
            if (mainMenu != null && !mainMenu.isAnimating()) {
                onMapLoaded();
            }
        }
    }

    private void subscribePermissions() {
        j8.b_2 disposable = getPermissionResults()
                .a0(f9.a_2.b())
                .S(i8.a_2.a())
                .X(permission -> handlePermissionResultOf(this, permission), ErrorLogger.getInstance()::log);
        disposables.c(disposable);
    }

    private void subscribeToConnection() {
        // Only changed loading values are kept, and each is debounced by 500 ms before the UI
        // callback runs.
        loadingDisposable = OrderProvider.getInstance()
                .getLoadingFlowable()
                .b0()
                .n(500L, TimeUnit.MILLISECONDS)
                .q0(f9.a_2.b())
                .X(i8.a_2.a())
                .m0(loading -> onLoadingChanged(this, loading), ErrorLogger.getInstance()::log);
        disposables.c(loadingDisposable);
    }

    public static g8.n_2 createCrewsSourceOf(MainActivity activity, List list) {
        return activity.createCrewsSource(list);
    }

    private LocationActivity.LocationCallback createUpdateLocationListener() {
        return location -> onLocationUpdated(location);
    }

    /**
     * Resetting awaitingFirstLocation makes the next location fix count as the first one again.
     */
    private void restartCrewsUpdates() {
        awaitingFirstLocation = true;
        refreshMapState();
        loadCrews();
    }

    private void onPreliminaryInfoReceived(OrderPreliminaryInfo info) {
        if (mainMenu == null) {
            return;
        }
        // A null info only ends the progress and indeterminate cost states; markers and the
        // refresh timer are left alone.
        if (info == null) {
            mainMenu.setCostProgress(false);
            mainMenu.setIndeterminateCostState(false);
            mainMenu.updateCostViews();
            return;
        }
        if (mapView != null) {
            mapView.setNeedCheckAllPointVisible(true);
            mapView.redrawMarkers();
        }
        mainMenu.setIndeterminateCostState(false);
        PaymentController.getInstance().markCostCalculated();
        mainMenu.setCostProgress(false);
        mainMenu.updateCostViews();
        // The 60-second cost refresh timer starts only when none is running yet.
        if (costRefreshDisposable == null) {
            startCostRefreshTimer(60L);
        }
        // The pin is enabled once a cost has arrived and the route is ready.
        if (pinView != null && OrderProvider.getInstance().isRouteReady()) {
            pinView.setEnabledState(true);
        }
    }

    private void showMap() {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    private void loadPreliminaryInfo() {
        j8.b_2 disposable = OrderProvider.getInstance()
                .getPreliminaryInfo()
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(info -> onPreliminaryInfoLoadedOf(this, info), error -> onPreliminaryInfoErrorOf(this, error));
        disposables.c(disposable);
    }
}
