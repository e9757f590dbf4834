/*
 * Startup screen: it waits until cached data, a location step and a deep-link step are all ready,
 * then loads city, VTM, client and pending-order data and opens the next screen before finishing.
 * onCreate reads the departure address and push extras. handleDeepLinkIntent raises startupFlagA,
 * and startLoading raises startupFlagB either right away or after a location fix or a two-second
 * timer. loadRouteData loads the data and ends in routeToNextScreen, which opens a screen itself
 * or calls startAuthFlow. startAuthFlow waits for the two flags plus the cache and the
 * token-dependent loader signals, then calls processLaunchState to pick among auth, bundles,
 * orders, guides, city selection and news. PushProvider, VtmSelector, OrderProvider and
 * AuthManager are singletons shared by all of these steps, and the push and departure-address data
 * read at creation steer most branches.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.gson.Gson;

import app.format.NumberUtils;
import app.format.PhoneUtils;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import app.promotion.PromotionFacade;
import app.transport.special.JaldaToService;

import analytics.AnalyticsManager;

import auth.AuthManager;

import city.CityResolver;

import clientinfo.ClientInfoManager;

import company.TaxiCompanyProvider;

import errors.RetryableException;

import guides.GuideState;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import listeners.StartupListener;

import app.language2.LanguageManager;

import app.logging.Logger2;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import push.PushProvider;

import startup.InitialDataLoader;

import ordertime.TimeProvider;

import tellato.VtmSelector;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthCodeTimer;
import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryMapper;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseLoadActivity;

@SuppressWarnings({"unchecked", "rawtypes"})
public class InitialActivity extends BaseLoadActivity implements StartupListener {

    // Raised once deep-link handling ends: on a resolved link, on a lookup failure, or at once
    // when there is no intent. A BehaviorSubject with no initial value, so combineLatest emits
    // nothing until this has fired.
    private final BehaviorSubject<Boolean> startupFlagA = BehaviorSubject.create();
    // Raised only by markLoadFinished, which runs on a location fix, on the two-second timeout,
    // when GPS is unavailable, or when a departure address was passed in.
    private final BehaviorSubject<Boolean> startupFlagB = BehaviorSubject.create();
    private Disposable timerDisposable;
    private Disposable stateDisposable;
    private Disposable tileLoadDisposable;
    // Lets markLoadFinished act once even when the location callback and the timer both fire.
    private final AtomicBoolean loadFinished = new AtomicBoolean(false);
    // Guards against a second AuthActivity, since combineLatest can emit again and re-enter
    // processLaunchState.
    private boolean authShown;
    // Limits openCrewSelection to one run per instance, because both push handling and routing can
    // reach it.
    private boolean navigationHandled;
    // Parsed from the "DEPARTURE_STRING" extra in onCreate. When it is set, the location wait is
    // skipped, and so are the city and VTM selection steps in routeToNextScreen.
    private AddressBeforeCreating departureAddress;
    // Set by applyDepartureCity, or copied from CityResolver in processLaunchState. It is never
    // reset to false in this class.
    private boolean cityResolved;
    private Disposable networkStatusDisposable;

    // Returns the client whose id equals the push "client_id". The result is null when there is no
    // push data or no clients, when the key is missing or blank, when it converts to 0 or less, or
    // when no client matches. Example: push {"client_id":"42"} with client ids 7 and 42 returns
    // the second client.
    private ClientInfo findCurrentClient() {
        Map<String, String> pushData = PushProvider.getInstance().getPushData();
        if (pushData == null || pushData.isEmpty()) {
            return null;
        }
        List<ClientInfo> clients = ClientInfoManager.getInstance().getClients();
        if (clients == null || clients.isEmpty()) {
            return null;
        }
        String clientIdStr = pushData.get("client_id");
        if (clientIdStr == null || clientIdStr.isEmpty()) {
            return null;
        }
        int id = NumberUtils.toInt(clientIdStr);
        if (id <= 0) {
            return null;
        }
        for (ClientInfo client : clients) {
            if (client != null && client.getId() == id) {
                return client;
            }
        }
        return null;
    }

    // Only the first VTM whose key matches is examined. If that VTM has no cities, or already
    // lists the selected city, nothing changes. Otherwise its first city is synced, selected and
    // locked in every VTM.
    private void selectVtmByKey(String key) {
        if (key == null || key.isEmpty()) {
            return;
        }
        CityInfo selectedCity = VtmSelector.getInstance().getSelectedCityInGroup();
        List<VtmInfo> vtms = VtmSelector.getInstance().getUniqueVtms();
        for (VtmInfo vtm : vtms) {
            if (vtm == null || !key.equals(vtm.getKey())) {
                continue;
            }
            List<CityInfo> cities = vtm.getCities();
            if (cities == null || cities.isEmpty() || cities.contains(selectedCity)) {
                break;
            }
            CityInfo targetCity = cities.get(0);
            if (targetCity == null) {
                break;
            }
            VtmSelector.getInstance().syncCityFlags(targetCity);
            VtmSelector.getInstance().setSelectedCity(targetCity);
            VtmSelector.getInstance().setCityLocked(true);
            VtmSelector.getInstance().selectCityInAllVtms(targetCity);
            break;
        }
    }

    public static void startFrom(Context context) {
        Intent intent = new Intent(context, InitialActivity.class);
        context.startActivity(intent);
    }

    // The map is copied into a HashMap so it can travel as a Serializable extra, and
    // readPushExtras reads it back under the same key. A null or empty map adds no extra.
    public static void startWithPushData(Context context, Map<String, String> pushData) {
        Intent intent = new Intent(context, InitialActivity.class);
        if (pushData != null && !pushData.isEmpty()) {
            intent.putExtra("ru.zenrenix.taxophone.push_extra", new HashMap<>(pushData));
        }
        context.startActivity(intent);
    }

    // Emits true once the cache, the location step and the deep link step have all reported true.
    private Observable<Boolean> combineStartupFlags() {
        // combineLatest emits again on every later emission of any source after all three have
        // emitted once, so startAuthFlow's chain can run more than once.
        return Observable.combineLatest(InitialDataLoader.getInstance().getCacheReadySubject(),
                startupFlagB, startupFlagA, InitialActivity::allTrue);
    }

    private static Boolean allTrue(Boolean a, Boolean b, Boolean c) {
        return a && b && c;
    }

    // Disposes the timer first so onLoadTimeout cannot fire afterwards. The log line appears only
    // if loading was not already finished.
    private void onCoordsObtained() {
        if (!loadFinished.get()) {
            Logger2.getInstance().debugWithTag(getClass(), "Initial_load", "exit by coords obtained");
        }
        disposeTimer();
        markLoadFinished();
    }

    // Runs two seconds after startLoadTimer when no location fix arrived first. markLoadFinished
    // ignores any repeat calls.
    private void onLoadTimeout() {
        if (!loadFinished.get()) {
            Logger2.getInstance().debugWithTag(getClass(), "Initial_load", "exit by timer");
        }
        markLoadFinished();
    }


    private Uri decodeUri(Uri uri) {
        if (uri != null && !uri.toString().isEmpty()) {
            try {
                String decoded = URLDecoder.decode(uri.toString(), StandardCharsets.UTF_8.name());
                uri = Uri.parse(decoded);
            } catch (Throwable ex) {
                Logger2.getInstance().logException(ex);
            }
        }
        return uri;
    }

    // Each emission of the combined flags is switched to the token-dependent "checked" signal,
    // then to the "update done" signal. Only the last value reaches processLaunchState on the main
    // thread. Any error in the chain goes to handleAuthError.
    private void startAuthFlow() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        JaldaToService transportService = JaldaToService.getInstance();
        AuthManager authManager = AuthManager.getInstance();
        GuideState guideState = GuideState.getInstance();

        Disposable authDisposable = combineStartupFlags()
                .flatMap(this::getStartupSourceA)
                .flatMap(this::getStartupSourceB)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        loaded -> processLaunchState(authManager, transportService, orderProvider, guideState, loaded),
                        this::handleAuthError
                );
        Subscriptions.add(authDisposable);
    }

    // The incoming flag is ignored; it only triggers the switch to the next source.
    private ObservableSource<Boolean> getStartupSourceA(Boolean loaded) {
        return getFirstStartupSource();
    }

    private ObservableSource<Boolean> getStartupSourceB(Boolean loaded) {
        return getSecondStartupSource();
    }

    private void processLaunchState(AuthManager authManager, JaldaToService transportService,
                                    OrderProvider orderProvider, GuideState guideState, Boolean loaded) {
        // Hidden for every outcome, including a false value, which then stops here.
        hideProgressBar();

        if (!loaded) {
            return;
        }
        if (!InitialDataLoader.getInstance().isAppVersionSupported(getApplicationContext())) {
            showUpdateRequiredDialog();
            return;
        }

        // Auth is needed in four cases: a login is needed and none is pending; a login is needed
        // and a refresh is due; the intent is an auth intent and a saved name exists; or an e-mail
        // check is needed and there is no saved name.
        boolean needsAuth = (authManager.needsLogin() && !authManager.isPending())
                || (authManager.needsLogin() && authManager.shouldRefresh())
                || (authManager.isAuthIntent(getIntent()) && authManager.getSavedName() != null && !authManager.getSavedName().isEmpty())
                || (needsEmailVerification() && TextUtils.isEmpty(authManager.getSavedName()));

        if (needsAuth) {
            // Each path that opens a screen in this method releases listeners and finishes. The
            // exceptions are the pending-push, departure-city and stored-VTM paths, which return
            // early because another flow finishes later.
            if (!authShown) {
                authShown = true;
                AuthActivity.start(this);
            }
            releaseSessionListeners();
            finish();
            return;
        }

        authManager.clearUserData();
        authManager.dismiss();
        // Read before handlePendingPush, which can clear the push data.
        String orderIdStr = PushProvider.getInstance().getOrderId();
        if (handlePendingPush()) {
            return;
        }
        int orderCount = OrderProvider.getInstance().getOrdersCount();
        // When the activity is not active, bundles count as zero, so only the order branches can
        // apply.
        int bundleCount = isActive() ? transportService.getBundlesCount() : 0;
        // Exactly one bundle, no orders and an enabled transport service open that bundle's status
        // screen.
        if (bundleCount == 1 && orderCount == 0 && !transportService.isDisabled()) {
            openBundleStatus();
            releaseSessionListeners();
            finish();
            return;
        }
        // Exactly one order and no bundles make that order active before crew selection.
        if (orderCount == 1 && bundleCount == 0) {
            orderProvider.setActiveOrder(orderProvider.getOrders().get(0).getOrderId());
            openCrewSelection(PushProvider.getInstance().isTaxiAction(), orderIdStr);
            releaseSessionListeners();
            finish();
            return;
        }
        // This branch runs when there are no orders and no bundles, or when the transport service
        // is disabled. Every other mix goes to CurrentOrdersActivity. Example: 2 orders and 0
        // bundles go to the list, and so do 1 order and 1 bundle.
        if ((orderCount < 1 && bundleCount < 1) || transportService.isDisabled()) {
            hideProgressBar();
            // Entered when the user is neither registered nor logged in, or has no token.
            // Otherwise the news screen opens.
            if ((!authManager.isRegistered() && !authManager.isLoggedIn()) || !authManager.hasToken()) {
                if (guideState.isFirstRun() && guideState.isGuidesEnabled()) {
                    GuidesActivity.start(this, true);
                    AnalyticsManager.getInstance().trackRideStart();
                    releaseSessionListeners();
                    finish();
                    return;
                }
                // A token together with a change flag shows the privacy policy first.
                if (authManager.hasToken() && authManager.hasChanged()) {
                    PrivacyPolicyActivity.start(this, 1);
                } else {
                    // The departure address becomes the order's pickup point. If it moves the user
                    // to another city, applyDepartureCity has already started loadRouteData, and
                    // this method returns without finishing.
                    if (departureAddress != null) {
                        OrderProvider.getInstance().setDepartureAddress(departureAddress);
                        OrderProvider.getInstance().setAuctionActive(true);
                        boolean applied = applyDepartureCity(departureAddress);
                        CityResolver.getInstance().reset();
                        CityResolver.getInstance().clear();
                        if (applied) {
                            return;
                        }
                    }
                    if (!cityResolved) {
                        cityResolved = CityResolver.getInstance().isResolved();
                    }
                    // City selection is attempted only while no city has been resolved. A stored
                    // choice is preferred, and with its VTM it restores the full selection and
                    // reloads route data instead of opening a screen.
                    if (needsCitySelection() && !cityResolved) {
                        if (hasStoredCityChoice()) {
                            CityInfo storedCity = getStoredCity();
                            if (storedCity != null) {
                                VtmInfo storedVtm = getStoredVtm();
                                if (storedVtm != null) {
                                    VtmSelector.getInstance().setSelectedVtm(storedVtm);
                                    VtmSelector.getInstance().syncCityFlags(storedCity);
                                    VtmSelector.getInstance().setSelectedCity(storedCity);
                                    VtmSelector.getInstance().setCityLocked(true);
                                    VtmSelector.getInstance().selectCityInAllVtms(storedCity);
                                    VtmSelector.getInstance().selectVtm(storedVtm);
                                    VtmSelector.getInstance().autoSelectSingleVtmForCity();
                                    updateLocationIntent();
                                    loadRouteData();
                                    return;
                                }
                                // Without a stored VTM: in single-VTM mode the user still picks a
                                // VTM, otherwise the stored city is locked and the main screen
                                // opens.
                                if (isSingleVtmMode()) {
                                    VtmSelector.getInstance().selectCityInAllVtms(storedCity);
                                    VtmSelector.getInstance().autoSelectSingleVtmForCity();
                                    if (departureAddress != null) {
                                        CityResolver.getInstance().clearSelectedCity();
                                    }
                                    SelectVtmActivity.startSelectVtm(this);
                                } else {
                                    VtmSelector.getInstance().setSelectedCity(storedCity);
                                    VtmSelector.getInstance().setCityLocked(true);
                                    VtmSelector.getInstance().selectCityInAllVtms(storedCity);
                                    MainActivity.startMainActivity(this);
                                }
                            } else if (hasCityOptions() && !CityResolver.getInstance().hasPendingCity()) {
                                if (departureAddress != null) {
                                    CityResolver.getInstance().clearSelectedCity();
                                }
                                SelectCityActivity.startSelectCity(this);
                            } else {
                                MainActivity.startMainActivity(this);
                            }
                        } else {
                            MainActivity.startMainActivity(this);
                        }
                    } else {
                        // Taken when no city selection is needed or a city is already resolved.
                        resetCityState();
                        MainActivity.startMainActivity(this);
                    }
                }
            } else {
                NewsActivity.start(this, true, -1, getNewsMode(), false);
                authManager.cancelRequest();
            }
        } else {
            CurrentOrdersActivity.launch(this, getListType());
        }
        releaseSessionListeners();
        finish();
    }

    // Auth code errors 121, 117 and 109 each map to their own dialog. Anything else shows the
    // generic network dialog. Every error is logged.
    private void handleAuthError(Throwable ex) {
        hideProgressBar();
        if (ex instanceof AuthCodeTimer.AuthCode121Exception) {
            showWrongAuthDialog();
        } else if (ex instanceof AuthCodeTimer.AuthCode117Exception) {
            showMobileAppNotAllowedDialog();
        } else if (ex instanceof AuthCodeTimer.AuthCode109Exception) {
            showNotRegisteredDialog();
        } else {
            showNetworkErrorDialog(this);
        }
        Logger2.getInstance().logException(ex);
    }

    // Returns true only when it showed a dialog or started navigation, so the caller stops. It
    // returns false when the push was already handled, does not apply, or has a blank order id.
    private boolean handlePendingPush() {
        PushProvider pushProvider = PushProvider.getInstance();
        if (pushProvider.isHandled()) {
            return false;
        }
        if (pushProvider.isRouteRequest() && !pushProvider.isRouteHandled()) {
            // Marked handled before the dialog so a repeat pass skips this case.
            pushProvider.setRouteHandled(true);
            showChangeVtmDialog(() -> openMainAfterSession(pushProvider));
            return true;
        } else if (pushProvider.isPushOrder() && pushProvider.hasOrderId()) {
            String orderIdText = pushProvider.getOrderId();
            if (orderIdText == null || orderIdText.isEmpty()) {
                return false;
            }
            // The taxi flag is read before the push data is cleared, since clearing resets what
            // later routing would see.
            OrderProvider.getInstance().setActiveOrder(Long.parseLong(orderIdText));
            boolean isTaxi = pushProvider.isTaxiAction();
            pushProvider.setPushData(null);
            pushProvider.clearPendingPush(null);
            openCrewSelection(isTaxi, orderIdText);
            return true;
        }
        return false;
    }

    // Selects the VTM named by the push, resets the loader session, and restarts this screen
    // without push extras, then closes the current instance.
    private void openMainAfterSession(PushProvider pushProvider) {
        VtmSelector.getInstance().selectVtmByKey(pushProvider.getVtmKey());
        InitialDataLoader.getInstance().resetSession();
        startFrom(this);
        finish();
    }

    // Same as openMainAfterSession, plus the local city switch from selectVtmByKey. It passes the
    // push data on, and the new instance restores it in readPushExtras.
    private void openMainAndFinish(PushProvider pushProvider, VtmSelector vtmSelector) {
        selectVtmByKey(pushProvider.getVtmKey());
        vtmSelector.selectVtmByKey(pushProvider.getVtmKey());
        InitialDataLoader.getInstance().resetSession();
        startWithPushData(this, pushProvider.getPushData());
        finish();
    }

    private boolean hasCashlessHistory() {
        ClientInfo client = findCurrentClient();
        return client != null && client.isUseCashlessAccountHistory();
    }

    // 1 means cashless, 2 means bonus and 0 means neither. Cashless wins when both flags are set.
    private int getAccountType() {
        PushProvider pushProvider = PushProvider.getInstance();
        if (pushProvider.isCashlessAccount()) {
            return 1;
        } else if (pushProvider.isBonusAccount()) {
            return 2;
        }
        return 0;
    }

    private boolean hasBonusHistory() {
        ClientInfo client = findCurrentClient();
        return client != null && client.isUseBonusAccountHistory();
    }

    // With a token only the session is cleared, and without one the user data is cleared. Then the
    // tracking calls run, and both flushes come last.
    private void initAnalytics() {
        if (AuthManager.getInstance().hasToken()) {
            AnalyticsManager.getInstance().clearSession();
        } else {
            AnalyticsManager.getInstance().clearUserData();
        }
        AnalyticsManager.getInstance().trackNetworkError();
        AnalyticsManager.getInstance().trackFareQuote();
        AnalyticsManager.getInstance().trackLocationUpdate();
        AnalyticsManager.getInstance().flushPendingEvents();
        AnalyticsManager.getInstance().trackReferralShared();
        AnalyticsManager.getInstance().updateOrdersCount();
        AnalyticsManager.getInstance().flushEvents();
    }

    // Returns true only when the address resolves to a city other than the selected one, the
    // current VTM lists at least one city, and the VTM list is not empty. The first VTM listing
    // that city is selected; if none lists it, only the city is set and locked. Example: current
    // city A in VTM X, address in city B listed by VTM Y, so Y is selected, B is locked and true
    // is returned.
    private boolean applyDepartureCity(AddressBeforeCreating address) {
        if (address == null) return false;
        CityInfo currentCity = VtmSelector.getInstance().getSelectedCityInGroup();
        VtmInfo currentVtm = VtmSelector.getInstance().getSelectedVtmInGroup();
        CityInfo resolved = CityResolver.getInstance().resolveCity(address, false);
        if (currentVtm == null || currentCity == null || resolved == null || currentCity.equals(resolved)) {
            return false;
        }
        List<CityInfo> currentCities = currentVtm.getCities();
        if (currentCities == null || currentCities.isEmpty()) {
            return false;
        }
        List<VtmInfo> allVtms = VtmSelector.getInstance().getUniqueVtms();
        if (allVtms == null || allVtms.isEmpty()) {
            return false;
        }
        VtmInfo targetVtm = null;
        for (VtmInfo vtm : allVtms) {
            List<CityInfo> cities = vtm.getCities();
            if (cities == null || cities.isEmpty()) continue;
            for (CityInfo city : cities) {
                if (city.equals(resolved)) {
                    targetVtm = vtm;
                    break;
                }
            }
            if (targetVtm != null) break;
        }
        VtmSelector selector = VtmSelector.getInstance();
        if (targetVtm != null) {
            selector.setSelectedVtm(targetVtm);
            selector.syncCityFlags(resolved);
            selector.setSelectedCity(resolved);
            selector.setCityLocked(true);
            selector.selectCityInAllVtms(resolved);
            selector.selectVtm(targetVtm);
        } else {
            selector.syncCityFlags(resolved);
            selector.setSelectedCity(resolved);
            selector.setCityLocked(true);
            selector.selectCityInAllVtms(resolved);
        }
        selector.autoSelectSingleVtmForCity();
        // Set before loadRouteData so processLaunchState will not ask for a city again.
        cityResolved = true;
        updateLocationIntent();
        loadRouteData();
        return true;
    }

    // Client info is loaded only with a token; otherwise the step completes at once.
    private Completable getOrderStateSource() {
        return AuthManager.getInstance().hasToken() ? ClientInfoManager.getInstance().getClientLoader().load() : Completable.complete();
    }

    private Completable getRemoteOrderSource() {
        // The orders are loaded only when a push left a pending order and the user has a token;
        // the pushed order joins them with its state and is the active one, as PushActivity has
        // it: this device may never have listed it.
        return (!PushProvider.getInstance().hasPendingOrder() || !AuthManager.getInstance().hasToken()) ? Completable.complete() : OrderProvider.getInstance().loadOrders()
                .andThen(OrderProvider.getInstance().fetchOrderState(Long.parseLong(PushProvider.getInstance().getOrderId())))
                .doOnSuccess(state -> {
                    CreatedOrders.getInstance().set(new CreatedOrder(state));
                    OrderProvider.getInstance().setActiveOrder(state.getOrderId());
                }).ignoreElement();
    }

    // Both listeners are bound to this activity, so the Task API drops them when it stops. A
    // failed lookup still falls back to the intent's raw data.
    private void handleDeepLinkIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                    .addOnSuccessListener(this, linkData -> handleDeepLink(intent, linkData))
                    .addOnFailureListener(this, e -> {
                        Logger2.getInstance().logException(e);
                        handleDeepLink(intent, null);
                    });
        } else {
            startupFlagA.onNext(Boolean.TRUE);
        }
    }

    // A dynamic link takes precedence over the intent's data URI. The raw URI is percent-decoded
    // before it is saved, and flag A is raised in every case.
    private void handleDeepLink(Intent intent, PendingDynamicLinkData linkData) {
        Uri uri;
        if (linkData != null) {
            uri = linkData.getLink();
            if (uri != null) {
                saveDeepLink(uri);
            }
        } else {
            Uri data = intent.getData();
            if (data != null) {
                uri = decodeUri(data);
                saveDeepLink(uri);
            }
        }
        resetAuthIfPending();
        startupFlagA.onNext(Boolean.TRUE);
    }

    private void saveDeepLink(Uri uri) {
        AuthManager.getInstance().saveUri(uri);
    }

    // A pending auth is reset and its reset flag cleared, so the saved deep link starts a fresh
    // auth.
    private void resetAuthIfPending() {
        AuthManager authManager = AuthManager.getInstance();
        if (authManager.isPending()) {
            authManager.resetAuthData();
            authManager.clearResetFlag();
        }
    }

    private void handleLoadError(Throwable ex) {
        showNetworkErrorDialog(this);
        hideProgressBar();
        Logger2.getInstance().logException(ex);
    }

    // A RetryableException shows the retry UI, and a missing VTM key asks for an update. Time
    // errors are dropped without a dialog or a log, and any other error is logged and shows the
    // network dialog.
    private void handleNetworkError(Throwable ex) {
        if (ex instanceof RetryableException) {
            showRetryError();
        } else if (ex instanceof VtmSelector.VtmKeyMissingException) {
            Logger2.getInstance().logException(ex);
            showUpdateRequiredDialog();
        } else if (!(ex instanceof TimeProvider.TimeException)) {
            Logger2.getInstance().logException(ex);
            super.showNetworkErrorDialog(this);
        }
    }

    private Completable getKeyCheckSource() {
        VtmInfo selectedVtm = VtmSelector.getInstance().getSelectedVtmInGroup();
        // Fails only when a VTM is selected and its key is null or empty. With no selection it
        // passes. Example: key "" gives RetryableException, so handleNetworkError shows the retry
        // UI.
        return (selectedVtm == null || selectedVtm.getKey() != null && !selectedVtm.getKey().isEmpty()) ? Completable.complete() : Completable.error(new RetryableException());
    }

    // Opens the store listing through the market scheme when some app can handle it.
    // finishAfterRating is posted so it runs on a later main-loop turn, after startActivity
    // returns. Without a handler a snackbar is shown instead.
    @Override
    public void openMarketPage() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        Uri marketUri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        if (marketIntent.resolveActivity(packageManager) != null) {
            startActivity(marketIntent);
            new Handler(Looper.getMainLooper()).post(this::finishAfterRating);
        } else {
            showSnackbar(findViewById(R.id.screen_root), R.string.play_market_not_exists_error_msg, false);
        }
    }

    @Override
    public void openSupportLink() {
        // The screen finishes only when a non-empty support link was opened.
        String url = TaxiCompanyProvider.getInstance().getSupportLink();
        if (!TextUtils.isEmpty(url)) {
            PhoneUtils.openUrl(this, url);
            finish();
        }
    }

    @Override
    public void onAlternativeAction() {
        super.handleAlternativeAction();
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public void cancelScreen() {
        finish();
    }

    // Without a network the payment-failure dialog shows and nothing loads. Otherwise the steps
    // run in order: the city check, enabling if needed, group info, the VTM key check, client
    // info, then the pending order. Completion routes on the main thread; any error goes to
    // handleNetworkError.
    @Override
    public void loadRouteData() {
        if (!isNetworkReady()) {
            hideProgressBar();
            showPaymentFailureDialog();
            return;
        }
        Disposable loadDisposable = getCitySource()
                .subscribeOn(Schedulers.io())
                .flatMap(v -> getSourceByFlag(v))
                .flatMapCompletable(v -> getCitiesSource(v))
                .andThen(getKeyCheckSource())
                .andThen(getOrderStateSource())
                .andThen(getRemoteOrderSource())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::routeToNextScreen, this::handleNetworkError);
        Subscriptions.add(loadDisposable);
    }

    @Override
    public void updateLocationIntent() {
        PromotionFacade.getInstance().handleIntent(getIntent());
    }

    // The disabled-state result is queried only when all service addresses are set and distinct;
    // otherwise true is emitted.
    private Single<Boolean> getCitySource() {
        if (hasServiceAddresses()) {
            return VtmSelector.getInstance().getDisabledResult();
        }
        return Single.just(Boolean.TRUE);
    }

    // true passes straight through. false triggers enableAndGetResult, so loading continues only
    // after enabling.
    private Single<Boolean> getSourceByFlag(boolean flag) {
        if (flag) {
            return Single.just(Boolean.TRUE);
        }
        return VtmSelector.getInstance().enableAndGetResult();
    }

    // The flag is ignored; group info always loads with false.
    private static CompletableSource getCitiesSource(Boolean flag) {
        return VtmSelector.getInstance().loadGroupInfo(false);
    }

    @Override
    public void retryLoad() {
        loadRouteData();
    }

    @Override
    public void onStartInner() {
        super.onStartInner();
    }

    // The departure address and push extras are read first, because startLoading and routing
    // depend on them. handleDeepLinkIntent and startLoading each raise one of the startup flags.
    // Night mode 1 is AppCompatDelegate.MODE_NIGHT_NO.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        departureAddress = readDepartureAddress();
        if (savedInstanceState == null) {
            AnalyticsManager.getInstance().trackScreenView(this);
        }
        initTileProvider();
        readPushExtras();
        initTileProvider();
        subscribeNetworkStatus();
        AppCompatDelegate.setDefaultNightMode(1);
        trackStartup();
        handleDeepLinkIntent();
        startLoading();
        setupProgressBar();
        markFavoriteUsed();
        logAppStart();
        getWindow().setNavigationBarColor(BitmapUtils.getDominantColor(R.drawable.splash));
    }

    // The provider's push data is replaced only when the extra is present. Otherwise any data it
    // already holds stays.
    private void readPushExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            HashMap<String, String> pushExtra = (HashMap<String, String>) intent.getSerializableExtra("ru.zenrenix.taxophone.push_extra");
            if (pushExtra != null) {
                PushProvider.getInstance().setPushData(pushExtra);
            }
        }
    }

    // A false result shows the network error dialog, and stream errors go to handleLoadError.
    private void subscribeNetworkStatus() {
        networkStatusDisposable = InitialDataLoader.getInstance().getLastSyncSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAccessResult, this::handleLoadError);
    }

    // A departure address, missing location permission or a disabled provider finishes loading at
    // once. Otherwise a location request races the two-second timer.
    private void startLoading() {
        AddressBeforeCreating address = readDepartureAddress();
        if (address != null) {
            disposeTimer();
            markLoadFinished();
        } else {
            if (hasLocationPermissions() && isLocationProviderEnabled()) {
                requestLocation();
                startLoadTimer();
            } else {
                Logger2.getInstance().debugWithTag(getClass(), "Initial_load", "gps disabled");
                disposeTimer();
                markLoadFinished();
            }
        }
    }

    private void setupProgressBar() {
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        progressBar.setBackgroundColor(computeSplashBackgroundColor());
    }

    // Parsed anew with Gson on each call. A missing or empty extra gives null.
    private AddressBeforeCreating readDepartureAddress() {
        Intent intent = getIntent();
        if (intent == null) return null;
        String addressJson = intent.getStringExtra("DEPARTURE_STRING");
        if (!TextUtils.isEmpty(addressJson)) {
            return new Gson().fromJson(addressJson, AddressBeforeCreating.class);
        }
        return null;
    }

    // -1 when there is no intent or extras. Bundle.getLong returns 0 for a missing key, and
    // markFavoriteUsed saves only positive ids.
    private long getFavoriteId() {
        Intent intent = getIntent();
        if (intent == null) {
            return -1L;
        }
        android.os.Bundle extras = intent.getExtras();
        if (extras == null) {
            return -1L;
        }
        return extras.getLong("FAVORITE_ID");
    }

    public void logAppStart() {
        AnalyticsManager.getInstance().trackCustomEvent("on_app_start", new android.os.Bundle());
    }

    // When the compare link is ready no fix is requested, so only the timer ends the wait.
    private void requestLocation() {
        if (!PromotionFacade.getInstance().isCompareLinkReady()) {
            requestLocationWithCallback(this::onLocationReceived, false);
        }
    }

    private void disposeNetworkSubscription() {
        if (networkStatusDisposable != null && !networkStatusDisposable.isDisposed()) {
            networkStatusDisposable.dispose();
            networkStatusDisposable = null;
        }
    }

    protected void initTileProvider() {
        // The orders history is synced first when the user is signed in (it needs a token).
        Completable historySync = AuthManager.getInstance().hasToken() ? OrdersHistoryMapper.getInstance().syncOrdersHistory() : Completable.complete();
        // The history sync, when there is one, finishes before the tile source is created. The
        // result is ignored and errors are only logged.
        Completable tileSource = historySync
                .subscribeOn(Schedulers.io())
                .andThen(CacheableTileProvider.createTileSource())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());
        tileLoadDisposable = tileSource.subscribe(() -> {
        }, Logger2.getInstance()::logException);
    }

    private void disposeTileSubscription() {
        if (tileLoadDisposable != null && !tileLoadDisposable.isDisposed()) {
            tileLoadDisposable.dispose();
            tileLoadDisposable = null;
        }
    }

    private void markFavoriteUsed() {
        long favoriteId = getFavoriteId();
        if (favoriteId > 0) {
            SavedAddressesProvider.getInstance().saveSelectedShortcut(favoriteId);
        }
    }

    // Result code 1 is set before finishing.
    private void finishAfterRating() {
        launchExitActivity();
        setResult(1);
        finish();
    }

    // Locked on the class with a re-check, so city resolution is locked and flag B is raised only
    // once.
    private void markLoadFinished() {
        synchronized (InitialActivity.class) {
            if (!loadFinished.get()) {
                CityResolver.getInstance().setLocked(true);
                loadFinished.set(true);
                startupFlagB.onNext(Boolean.TRUE);
            }
        }
    }

    private void onLocationReceived(Location location) {
        onCoordsObtained();
    }

    private void disposeStateSubscription() {
        if (stateDisposable != null && !stateDisposable.isDisposed()) {
            stateDisposable.dispose();
            stateDisposable = null;
        }
    }

    private void trackStartup() {
        AnalyticsManager analytics = AnalyticsManager.getInstance();
        analytics.resetOrdersCounter();
        analytics.resetReferralShareCounter();
        analytics.resetPromoApplyCounter();
        analytics.resetGooglePayCounter();
        analytics.resetOrdersTotalAmount();
    }

    // Disposes the timer, state, network and tile subscriptions before the base teardown.
    @Override
    protected void onDestroy() {
        disposeTimer();
        disposeStateSubscription();
        disposeNetworkSubscription();
        disposeTileSubscription();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The connectivity receiver is registered only between onResume and onPause.
        unregisterConnectivityReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerConnectivityReceiver();
    }

    @Override
    protected void onBackStackFallback() {
        if (!isNetworkReady()) {
            showPaymentFailureDialog();
        }
    }

    // When the network is back, the error dialog closes and the whole load restarts with the
    // progress bar shown.
    @Override
    protected void onResumeLoad() {
        if (isNetworkReady()) {
            dismissErrorDialog();
            loadRouteData();
            showProgressBar();
        }
    }

    // Uses the first non-null bundle in the map's iteration order. Its first address becomes the
    // departure address, destinations are enabled and the status screen opens. It does nothing
    // when the activity is inactive or the map is empty.
    private void openBundleStatus() {
        if (!isActive()) {
            return;
        }
        JaldaToService transportService = JaldaToService.getInstance();
        Map<OrderBundle, ?> bundlesMap = transportService.getBundlesMap();
        if (!bundlesMap.isEmpty()) {
            for (OrderBundle bundle : bundlesMap.keySet()) {
                if (bundle == null) {
                    continue;
                }
                transportService.setOrderBundleId(bundle.getId());
                transportService.setOrderBundle(bundle);
                List<AddressAfterCreating> addresses = bundle.getAddresses();
                if (addresses != null && !addresses.isEmpty()) {
                    AddressAfterCreating address = addresses.get(0);
                    if (address != null) {
                        OrderProvider.getInstance().setDepartureAddress(new AddressBeforeCreating(address));
                    }
                }
                transportService.setDestinationsEnabled(true);
                BundlesStatusActivity.launch(this);
                finish();
                break;
            }
        }
    }

    private void onAccessResult(boolean hasAccess) {
        if (!hasAccess) {
            showNetworkErrorDialog(this);
            hideProgressBar();
        }
    }

    // Passed to OrdersHistoryActivity as its callback, so the main screen opens with city, VTM and
    // analytics set up after history.
    private void openMainScreen() {
        MainActivity.startMainActivity(this);
        ensureCityAndVtm();
        initAnalytics();
    }

    private void hideProgressBar() {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    // For an order in progress, crew selection opens for a taxi action, a null id, a push order id
    // or an order needing crew selection. The activity finishes even if none of these applies. For
    // an ended order, bonus params are cleared and the finish screen opens. Otherwise nothing
    // happens.
    private void openCrewSelection(boolean taxiAction, String orderIdStr) {
        if (navigationHandled) {
            return;
        }
        navigationHandled = true;
        if (OrderProvider.getInstance().isActiveOrderInProgress()) {
            OrderProvider.getInstance().setPendingOrderFlag(false);
            if (taxiAction) {
                SelectCrewActivity.start(this, null);
            } else if (needsCrewSelection(orderIdStr) || orderIdStr == null || PushProvider.getInstance().hasOrderId()) {
                SelectCrewActivity.start(this, null);
            }
            finish();
        } else if (OrderProvider.getInstance().isActiveOrderEnded()) {
            PaymentController.getInstance().clearBonusParams();
            FinishOrderActivity.start(this);
            finish();
        }
    }

    private void releaseSessionListeners() {
        if (LanguageManager.getInstance().isUsualLanguageSelected(this)) {
            LanguageManager.getInstance().refreshLanguages();
        }
        AnalyticsManager.getInstance().trackMapClosed();
    }

    // If no city is selected, the first visible city is chosen, when one exists. VTM data then
    // loads for the selected VTM, which may be null.
    private void ensureCityAndVtm() {
        if (VtmSelector.getInstance().getSelectedCityInGroup() == null) {
            List<CityInfo> visibleCities = VtmSelector.getInstance().getVisibleCities(false);
            CityInfo firstCity = visibleCities.isEmpty() ? null : visibleCities.get(0);
            if (firstCity != null) {
                VtmSelector.getInstance().selectCityInAllVtms(firstCity);
            }
        }
        VtmInfo selectedVtm = VtmSelector.getInstance().getSelectedVtmInGroup();
        InitialDataLoader.getInstance().loadVtmData(selectedVtm);
    }

    // Stored so onCoordsObtained or onDestroy can cancel it before it fires.
    private void startLoadTimer() {
        Disposable delayDisposable = Completable
                .timer(2000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLoadTimeout, Logger2.getInstance()::logException);
        timerDisposable = delayDisposable;
    }

    private void disposeTimer() {
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
            timerDisposable = null;
        }
    }

    // Without a token this step passes at once with true.
    private Observable<Boolean> getFirstStartupSource() {
        if (AuthManager.getInstance().hasToken()) {
            return InitialDataLoader.getInstance().getCheckedSubject();
        }
        return Observable.just(Boolean.TRUE);
    }

    // Without a token the update wait is skipped and true is emitted.
    private Observable<Boolean> getSecondStartupSource() {
        if (AuthManager.getInstance().hasToken()) {
            return InitialDataLoader.getInstance().getUpdateDoneSubject();
        }
        return Observable.just(Boolean.TRUE);
    }

    private boolean needsEmailVerification() {
        ClientInfo client = ClientInfoManager.getInstance().getCurrent();
        // True only for a current client with an empty e-mail while auth is active.
        return client != null && TextUtils.isEmpty(client.getEmail()) && AuthManager.getInstance().isActive();
    }

    // Returns 1 when push "is_action" equals "true" ignoring case (for example "TRUE"), otherwise
    // -1.
    private int getActionType() {
        Map<String, String> pushData = PushProvider.getInstance().getPushData();
        if (pushData != null && !pushData.isEmpty()) {
            String isAction = pushData.get("is_action");
            if (isAction != null && isAction.equalsIgnoreCase("true")) {
                return 1;
            }
        }
        return -1;
    }

    // Returns 1 only for a logged-in user who is not registered; every other case gives -1.
    private int getNewsMode() {
        if (AuthManager.getInstance().isRegistered()) {
            return -1;
        }
        if (AuthManager.getInstance().isLoggedIn()) {
            return 1;
        }
        return -1;
    }

    public void routeToNextScreen() {
        PushProvider pushProvider = PushProvider.getInstance();
        VtmSelector vtmSelector = VtmSelector.getInstance();
        // The order of checks sets priority: city step from the menu, then VTM choice, news push,
        // balance push, and finally order and history routing. A departure address skips both
        // selection steps. A city kept from an earlier start (a new process) is selected again
        // before the city step is asked for.
        CityInfo storedCity = getStoredCity();
        if (vtmSelector.getSelectedCity() == null && storedCity != null) {
            vtmSelector.setSelectedCity(storedCity);
            vtmSelector.selectCityInAllVtms(storedCity);
        }
        if (VtmSelector.getInstance().shouldSkipCityStep() && departureAddress == null) {
            SelectCityActivity.startSelectCityFromMenu(this);
        } else if (departureAddress == null && (isCityStepNeeded() || vtmSelector.hasDuplicateCityNames())
                && (vtmSelector.handleAutoSelection() || vtmSelector.shouldAutoSelectCity())) {
            VtmSelector.getInstance().markUserChoseCity();
            SelectVtmActivity.startSelectVtmWithCity(this);
        } else if (pushProvider.isNews()) {
            NewsActivity.start(this, true, -1, getActionType(), false);
            ensureCityAndVtm();
            initAnalytics();
        } else if ((pushProvider.isCashlessAccount() && hasCashlessHistory()) || (pushProvider.isBonusAccount() && hasBonusHistory())) {
            BalanceDetailActivity.start(this, getAccountType());
            ensureCityAndVtm();
            initAnalytics();
        } else {
            if (pushProvider.isOrdersHistory()) {
                // The history screen later calls openMainScreen, so this instance returns here
                // without finishing.
                OrdersHistoryActivity.launch(this, false, this::openMainScreen);
                return;
            } else if (pushProvider.isPushOrder() && pushProvider.isRouteRequest()) {
                if (pushProvider.getPushData() != null) {
                    pushProvider.setRouteHandled(true);
                    showChangeVtmDialog(() -> openMainAndFinish(pushProvider, vtmSelector));
                }
                return;
            } else if (!pushProvider.hasPendingOrder()) {
                ensureCityAndVtm();
                initAnalytics();
                startAuthFlow();
                return;
            } else if (!OrderProvider.getInstance().hasAddresses() || OrderProvider.getInstance().isActiveOrderEnded()) {
                MainActivity.startMainActivity(this);
            } else {
                // The first loaded order becomes active. Empty or null orders leave the screen
                // open without routing.
                List<CreatedOrder> orders = OrderProvider.getInstance().getOrders();
                if (orders == null || orders.isEmpty()) {
                    return;
                }
                CreatedOrder activeOrder = orders.get(0);
                if (activeOrder == null) {
                    return;
                }
                OrderProvider.getInstance().setActiveOrder(activeOrder.getOrderId());
                ensureCityAndVtm();
                initAnalytics();
                openCrewSelection(false, String.valueOf(activeOrder.getOrderId()));
                return;
            }
            ensureCityAndVtm();
            initAnalytics();
        }
        // Reached only by the selection, news and balance branches and by the main-screen case.
        finish();
    }

    private boolean hasServiceAddresses() {
        String baseUrl = getString(R.string.service_address);
        String altUrl = getString(R.string.client_service_address);
        // An empty demo address falls back to the base address. Example: base "a", alt "b", demo
        // empty gives demo "a", and the result is true because base differs from alt and alt
        // differs from demo.
        String demoUrl = getString(R.string.demo_server_address).isEmpty() ? getString(R.string.service_address) : getString(R.string.demo_server_address);
        return !TextUtils.isEmpty(baseUrl) && !TextUtils.isEmpty(altUrl) && !TextUtils.isEmpty(demoUrl)
                && !baseUrl.equals(altUrl) && !altUrl.equals(demoUrl);
    }

    private int computeSplashBackgroundColor() {
        int bgColor = BitmapUtils.loadBitmap(R.drawable.splash);
        // The splash color from loadBitmap is lightened by 0.45 when its brightness is below 127
        // and darkened by 0.65 otherwise, so the bar contrasts with the splash.
        return BitmapUtils.getBrightness(bgColor) < 127 ? BitmapUtils.lightenColor(bgColor, 0.45f) : BitmapUtils.darkenColor(bgColor, 0.65f);
    }

    private void showProgressBar() {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }
}
