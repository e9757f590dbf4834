/*
 * Runs the app's start-up loading for a selected VTM. loadVtmData starts several per-VTM refreshes
 * in parallel (requirements, customization, BradaDex, profile, language and map tiles) and reports
 * their joint success on cacheReadySubject, while server time, news and routes load beside them.
 * With a valid access token, the profile branch calls loadAllData, which syncs client info and
 * orders and then runs payment gate, cards, city cost, favourites, promo codes and Jalda orders
 * strictly in sequence. Progress is published through behavior subjects, and the loaded flags are
 * mirrored as booleans. Every subscription is collected in one CompositeDisposable, which logout
 * cleanup clears; resetSession, restoreSession and endSession reset different sets of singletons
 * and share clearSessionState.
 */
package startup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.cancel.CancelReasonsRepository;
import city.CityResolver;
import clientinfo.ClientInfoManager;
import app.crews.CrewsManager;
import app.customization.CustomizationCache;
import app.language2.LanguageManager;
import app.location.MapSettings;
import app.logging.Logger2;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import photos.PhotoSelector;
import app.prefs.AppPrefs;
import app.promotion.PromotionFacade;
import requirements.RequirementsRepository;
import app.transport.special.JaldaToService;
import storage.DeviceIdHelper;
import storage.PaymentGateOwnerStorage;
import app.tracking.CrewTypesCache;

import analytics.AnalyticsManager;

import auth.AuthManager;

import news.NewsManager;

import ordertime.TimeProvider;

import routes.RouteManager;

import tellato.VtmSelector;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import bradadex.cache.BradaDexProvider;

import push.PushProvider;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.application_provider.models.ApiVersion;
import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.locale_provider.models.Language;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDexTimestamped;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.view.activities.BradaDexActivity;

public class InitialDataLoader {

    /**
     * Set by getInstance on its first call and reused after that; nothing shown here resets it.
     */
    private static InitialDataLoader instance;
    /**
     * Background loads in this class add their subscriptions here. clearDisposables disposes all
     * of them at once during logout cleanup, and the container can still take new loads
     * afterwards.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Not final: loadVtmData puts a fresh subject here on each call, so a caller must fetch it
     * again through getCacheReadySubject after a new load starts to see that load's outcome.
     */
    private BehaviorSubject<Boolean> cacheReadySubject = BehaviorSubject.create();
    /**
     * Receives true when the orders sync started by loadAllData completes; it is never terminated,
     * so it can emit again on a later load.
     */
    private final BehaviorSubject<Boolean> updateDoneSubject = BehaviorSubject.create();
    /**
     * Receives true from completeLoading, which runs only after every step of the post-sync
     * pipeline in loadAllData has succeeded.
     */
    private final BehaviorSubject<Boolean> checkedSubject = BehaviorSubject.create();
    /**
     * Holds the Glide-clearing task from startLoading; it stays null until the first startLoading,
     * which disposeLoadingIfActive allows for.
     */
    private Disposable loadDisposable;
    private boolean cacheLoaded = false;
    /**
     * Starts at false so a new subscriber immediately gets the current state. setCacheLoaded
     * writes it together with the plain flag above, and the same holds for the profile pair below.
     */
    private final BehaviorSubject<Boolean> cacheLoadedSubject = BehaviorSubject.createDefault(false);
    private boolean profileLoaded = false;
    private final BehaviorSubject<Boolean> profileLoadedSubject = BehaviorSubject.createDefault(false);
    /**
     * Replays the outcome of the last server-time load: true after success, false after failure,
     * and nothing until the first result.
     */
    private final BehaviorProcessor<Boolean> lastSyncSubject = BehaviorProcessor.create();
    /**
     * Counts the ids given out by nextRequestId; the first id is "1".
     */
    private final AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Generated once per instance, so every call to getSessionId on the shared instance returns
     * the same value.
     */
    private final UUID sessionId = UUID.randomUUID();
    private final DeviceIdHelper deviceIdHelper;

    /**
     * Refreshes the auth session before anything else is set up; getInstance runs this once, on
     * its first call.
     */
    public InitialDataLoader() {
        AuthManager.getInstance().refreshSession();
        deviceIdHelper = new DeviceIdHelper();
    }

    /**
     * Terminates updateDone with the error, so the Completable returned by updateProfileAndRegions
     * fails and the merge in loadVtmData fails with it; the error is then logged.
     */
    private void failLoading(BehaviorSubject<Boolean> updateDone, Throwable error) {
        updateDone.onError(error);
        Logger2.getInstance().logException(error);
    }

    /**
     * Starts three separate subscriptions, each of which subscribes to its sources on its own:
     * coreReady finishes updateDone, the long pipeline ends in completeLoading, and a second
     * orders sync emits on updateDoneSubject. The pipeline is built at call time, so
     * syncPaymentGate, getPaymentGateTimeout and updateCrewTypesIfNeeded read the client list as
     * it stands before this call's client info sync; updateCrewTypesIfNeeded also starts its load
     * right away.
     */
    private void loadAllData(BehaviorSubject<Boolean> updateDone, VtmInfo targetVtm,
            Boolean auth) {
        Completable clientInfoSync =
                ClientInfoManager.getInstance().syncClientInfo().ignoreElement();
        Completable ordersSync = OrderProvider.getInstance().loadOrders();
        // mergeArray completes only when both syncs complete, and it fails on the first error;
        // that error then reaches failLoading.
        Completable coreReady = Completable.mergeArray(clientInfoSync, ordersSync);

        BehaviorSubject<Boolean> cacheReady = BehaviorSubject.create();
        BehaviorSubject<Boolean> serverSynced = BehaviorSubject.create();
        BehaviorSubject<Boolean> allReady = BehaviorSubject.create();

        // updateDone completes once client info and orders are synced
        var coreDisposable = coreReady.subscribe(updateDone::onComplete,
                error -> failLoading(updateDone, error));

        disposables.add(coreDisposable);

        // Each step waits for the one before it, and a failure skips every later step and
        // completeLoading. The delay counts from the end of syncPaymentGate: 1000 ms when an owner
        // id is being sent, otherwise 1 ms. loadPaymentGateOwner runs after refreshClients, so it
        // sees the refreshed primary client. subscribeOn starts the whole chain on the io
        // scheduler.
        Completable pipelineBase = clientInfoSync.andThen(syncPaymentGate().ignoreElement())
                .delay(getPaymentGateTimeout(), TimeUnit.MILLISECONDS)
                .andThen(ClientInfoManager.getInstance().refreshClients().ignoreElement()).subscribeOn(Schedulers.io())
                .doOnComplete(this::loadPaymentGateOwner).andThen(updateCrewTypesIfNeeded(targetVtm))
                .andThen(PaymentController.getInstance().loadCardsSingle(true).ignoreElement()).andThen(
                        PaymentController.getInstance().loadCardsAsync(true)
                                .ignoreElements()).andThen(OrderProvider.getInstance().calculateCityCost().ignoreElement()).andThen(
                        SavedAddressesProvider.getInstance().loadFavoriteSuggestions())
                .flatMapCompletable(list -> syncFavourites((List) list)).andThen(syncClientData())
                .andThen(JaldaToService.getInstance().loadOrdersListAsync().ignoreElement());

        // completeLoading runs only when the whole chain has completed without an error.
        Completable pipeline = pipelineBase.doOnComplete(
                () -> completeLoading(serverSynced, cacheReady));

        // A failed step goes only to the logger, so checkedSubject gets no value for this load and
        // the cache and profile flags are not set from this path.
        Disposable pipelineDone =
                pipeline.subscribe(InitialDataLoader::onCrewTypesDone,
                        InitialDataLoader::logStartupDone);

        disposables.add(pipelineDone);

        // Subscribes to ordersSync again, separately from coreReady, and pushes true to
        // updateDoneSubject when that run completes.
        var allDisposable = ordersSync.subscribeOn(Schedulers.io()).doOnComplete(allReady::onComplete)
                .doOnComplete(this::notifyUpdateDone)
                .subscribe(InitialDataLoader::onCustomizationDone,
                        InitialDataLoader::logProfileError);

        disposables.add(allDisposable);
    }

    /**
     * Runs on the pipeline's thread after all server steps succeed. The referral code is
     * reconciled first, then both loaded flags are published. checkedSubject fires only after both
     * flags already read true, and the crew-type, client and auction follow-ups run last.
     */
    private void completeLoading(BehaviorSubject<Boolean> serverSynced,
            BehaviorSubject<Boolean> cacheReady) {
        syncReferralCode();
        setCacheLoaded(true);
        serverSynced.onComplete();
        PaymentController.getInstance().resetPaymentState();
        setProfileLoaded(true);
        cacheReady.onComplete();
        // Subscribers waiting on checkedSubject can rely on isCacheLoaded and isProfileLoaded
        // already returning true at this point.
        checkedSubject.onNext(true);
        CrewTypesCache.getInstance().clearFilteredLists();
        ClientInfoManager.getInstance().notifyLoaded();
        PaymentController.getInstance().reInitAuctionOptions();
    }

    private static void logStartupError(Throwable error) {
        Logger2.getInstance().logException(error);
    }

    /**
     * Error handler of the post-sync pipeline: the error is logged and no loading state changes.
     */
    private static void logStartupDone(Throwable error) {
        Logger2.getInstance().logException(error);
    }

    private static void onCrewTypesDone() {
    }

    /**
     * Relies on client info already being synced, since it runs from completeLoading.
     */
    private void syncReferralCode() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // Without loaded client info the server's code cannot be compared, so the local code is
        // kept.
        if (clientInfo == null) {
            return;
        }

        String referralCode = PromotionFacade.getInstance().getReferralCode();
        String serverReferralCode = clientInfo.getRefCodeFromUsers();
        boolean hasServerReferralCode =
                serverReferralCode != null && !serverReferralCode.isEmpty();
        boolean hasLocalReferralCode = referralCode != null && !referralCode.isEmpty();

        // A local referral code is dropped only when the server has none; when both are set, or
        // only the server has one, nothing changes. The code of the link this start was opened
        // with stays: it is applied once the main screen shows (MainActivity.applyStoredPromoCode).
        if (!hasServerReferralCode && hasLocalReferralCode && !PromotionFacade.getInstance().isLinkAvailable()) {
            PromotionFacade.getInstance().clearReferralCode();
        }
    }

    private void notifyUpdateDone() {
        updateDoneSubject.onNext(true);
    }

    private static void onCustomizationDone() {
    }

    private static void logProfileError(Throwable error) {
    }

    private static void logCustomizationError(Throwable error) {
        Logger2.getInstance().logException(error);
    }

    /**
     * The work starts at call time, not when the result is subscribed: an outdated cache starts
     * loadCrewTypes immediately, and the returned Completable only waits on ready. Because ready
     * is a BehaviorSubject, a subscriber that arrives after completion still gets onComplete. When
     * the load fails, the error is only logged and the returned Completable stays pending.
     */
    private Completable updateCrewTypesIfNeeded(VtmInfo targetVtm) {
        BehaviorSubject<Boolean> ready = BehaviorSubject.create();
        CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
        boolean shouldUpdate = CrewTypesCache.isCrewTypesOutdated(
                crewTypesCache.getCachedCrewTypes(), targetVtm);

        if (shouldUpdate) {
            Logger2.getInstance().debug(InitialDataLoader.class,
                    "shouldUpdateListCrewTypes == true");

            // The load's subscription goes into disposables, so logout cleanup can cancel it and
            // ready then stays pending.
            var disposable = crewTypesCache.loadCrewTypes().ignoreElement().subscribeOn(Schedulers.io())
                    .subscribe(ready::onComplete, InitialDataLoader::logCrewTypesError);

            disposables.add(disposable);
        } else {
            crewTypesCache.setCacheType(CacheableData.CacheType.CACHE_CHECKED);
            ready.onComplete();
        }

        // ignoreElements turns the subject into a Completable, so only its completion or error
        // reaches callers.
        return ready.ignoreElements();
    }

    /**
     * Follows the same pattern as updateCrewTypesIfNeeded for the requirements list. A failed load
     * is logged, and the returned Completable stays pending, which also holds the merge in
     * loadVtmData.
     */
    private Completable updateRequirementsIfNeeded(VtmInfo targetVtm) {
        BehaviorSubject<Boolean> ready = BehaviorSubject.create();
        RequirementsRepository repository = RequirementsRepository.getInstance();
        boolean shouldUpdate = RequirementsRepository.isOutdated(
                repository.getListRequirements(), targetVtm);

        if (shouldUpdate) {
            Logger2.getInstance().debug(InitialDataLoader.class,
                    "shouldUpdateListRequirements == true");

            var disposable = repository.loadRequirements().subscribeOn(Schedulers.io())
                    .subscribe(ready::onComplete, InitialDataLoader::logRequirementsError);

            disposables.add(disposable);
        } else {
            repository.updateCacheType(CacheableData.CacheType.CACHE_CHECKED);
            ready.onComplete();
        }

        return ready.ignoreElements();
    }

    private static void logCrewTypesError(Throwable error) {
        Logger2.getInstance().logException(error);
    }

    private static void logRequirementsError(Throwable error) {
        Logger2.getInstance().logException(error);
    }

    /**
     * Follows the same pattern for the company data keyed by targetVtm.getKey(). Starting an
     * update also clears the Glide cache, and completion ignores the loaded value.
     */
    private Completable updateBradaDexIfNeeded(VtmInfo targetVtm) {
        BehaviorSubject<Boolean> ready = BehaviorSubject.create();
        BradaDexProvider bradaDexProvider = BradaDexProvider.getInstance();
        boolean shouldUpdate = BradaDexProvider.isOutdated(
                bradaDexProvider.findTimestamped(targetVtm), targetVtm);

        if (shouldUpdate) {
            Logger2.getInstance().debug(BradaDexActivity.class,
                    "shouldUpdateBradaDex == true");

            var disposable =
                    bradaDexProvider.loadCompany(targetVtm.getKey()).subscribeOn(Schedulers.io()).subscribe(
                            res -> completeBradaDexUpdate(ready, res),
                            InitialDataLoader::logBradaDexError);

            disposables.add(disposable);
            // Runs on the calling thread, so the Glide cache that gets cleared is the one for that
            // thread's kind.
            clearGlideCache();
        } else {
            bradaDexProvider.updateCacheType(CacheableData.CacheType.CACHE_CHECKED,
                    targetVtm);
            ready.onComplete();
        }

        return ready.ignoreElements();
    }

    /**
     * Only signals completion; the loaded company value itself is not used here.
     */
    private static void completeBradaDexUpdate(BehaviorSubject<Boolean> ready,
            BradaDexTimestamped res) {
        ready.onComplete();
    }

    private static void logBradaDexError(Throwable error) {
        Logger2.getInstance().logException(error);
    }

    /**
     * Glide clears its memory cache only on the main thread and its disk cache only off it, so the
     * cache of the calling thread's kind is cleared.
     */
    private static void clearGlideCache() {
        com.bumptech.glide.Glide glide = com.bumptech.glide.Glide.get(TaxophoneApplication.instance());
        if (com.bumptech.glide.util.Util.isOnMainThread()) {
            glide.clearMemory();
        } else {
            glide.clearDiskCache();
        }
    }

    /**
     * With a token, the result depends on checkToken. A false result completes updateDone at once
     * and skips loadAllData. A true result runs loadAllData, which completes updateDone once
     * client info and orders are synced. Without a token, both loaded flags are set and updateDone
     * completes at once, while crew types refresh in the background without being waited for.
     */
    private Completable updateProfileAndRegions(VtmInfo targetVtm) {
        BehaviorSubject<Boolean> updateDone = BehaviorSubject.create();

        AuthManager am = AuthManager.getInstance();
        // hasToken only says a token is stored; checkToken decides whether it is still valid.
        if (am.hasToken()) {
            var d = am.checkToken().subscribeOn(Schedulers.io())
                    .filter(auth -> completeOnFalse(updateDone, auth))
                    .doOnSuccess((auth) -> loadAllData(updateDone, targetVtm, auth))
                    .subscribe(InitialDataLoader::onProfileLoaded, (err) -> {
                        failLoading(updateDone, err);
                    });

            disposables.add(d);
        } else {
            // The crew-type refresh is not part of the returned Completable here, so loadVtmData
            // can report ready before it finishes.
            Completable updateCrewTypes = updateCrewTypesIfNeeded(targetVtm);
            Disposable crewTypesUpdate =
                    updateCrewTypes.subscribe(InitialDataLoader::onRegionsDone,
                            Logger2.getInstance()::logException);
            disposables.add(crewTypesUpdate);
            // The flags are set before updateDone completes, so anything waiting on the merge sees
            // both as true.
            setProfileLoaded(true);
            setCacheLoaded(true);
            updateDone.onComplete();
        }

        return updateDone.ignoreElements();
    }

    /**
     * Used as a filter predicate. false completes updateDone and is dropped, so doOnSuccess and
     * loadAllData do not run; true passes through.
     */
    private static boolean completeOnFalse(BehaviorSubject<Boolean> updateDone, Boolean auth) {
        if (!auth) {
            updateDone.onComplete();
        }
        return auth;
    }

    private static void onRegionsDone() {
    }

    private static void onProfileLoaded(Boolean auth) {
    }

    /**
     * Reads the field into a local first and does nothing when startLoading has never run or the
     * task has already been disposed.
     */
    private void disposeLoadingIfActive() {
        Disposable d = loadDisposable;
        if (d != null && !d.isDisposed()) {
            loadDisposable.dispose();
        }
    }

    /**
     * subscribeOn(io) runs clearGlideCache off the main thread, so it takes the disk-cache branch.
     * On completion, cancelLoading disposes the subscription stored below.
     */
    public void startLoading() {
        Completable clearCache = Completable.fromAction(
                        InitialDataLoader::clearGlideCache)

                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io());

        // The Disposable is stored so that clearSessionState can cancel a clear that is still
        // running.
        loadDisposable = clearCache.subscribe(this::cancelLoading, Logger2.getInstance()::logException);
    }

    private void cancelLoading() {
        loadDisposable.dispose();
    }

    /**
     * null or empty ids are ignored, so a stored owner id is never replaced with a blank.
     */
    public void savePaymentGateOwner(String paymentGateOwnerId) {
        if (paymentGateOwnerId != null && !paymentGateOwnerId.isEmpty()) {
            PaymentGateOwnerStorage.saveOwnerId(paymentGateOwnerId);
        }
    }

    public void clearPaymentGateOwner() {
        PaymentGateOwnerStorage.clear();
    }

    /**
     * Runs loadCitiesSingle in the background; its Boolean result is not used, and errors are only
     * logged.
     */
    private void checkPaymentGate() {
        Disposable paymentGateLoading =
                loadCitiesSingle().observeOn(Schedulers.io())
                        .subscribeOn(Schedulers.io())
                        .subscribe(InitialDataLoader::onPaymentGateChecked,
                                InitialDataLoader::logPaymentGateError);

        disposables.add(paymentGateLoading);
    }

    private static void onPaymentGateChecked(Boolean loaded) {
    }

    private static void logPaymentGateError(Throwable err) {
        Logger2.getInstance().logException(err);
    }

    /**
     * Keeps the field and the subject in step, so the isCacheLoaded getter agrees with the last
     * value emitted.
     */
    private void setCacheLoaded(boolean cacheLoaded) {
        this.cacheLoaded = cacheLoaded;
        cacheLoadedSubject.onNext(cacheLoaded);
    }

    private void setProfileLoaded(boolean profileLoaded) {
        this.profileLoaded = profileLoaded;
        profileLoadedSubject.onNext(profileLoaded);
    }

    public String getStoredPaymentGateOwner() {
        return PaymentGateOwnerStorage.getStoredOwnerId();
    }

    /**
     * The id of the primary client, which the payment gate knows the cards by; null without one.
     */
    public String getClientId() {
        ClientInfo primary = getPrimaryClient();
        return primary != null ? String.valueOf(primary.getId()) : null;
    }

    public String getDeviceId() {
        return deviceIdHelper.getDeviceId(TaxophoneApplication.instance());
    }

    public BehaviorSubject<Boolean> getCacheLoadedSubject() {
        return cacheLoadedSubject;
    }

    public BehaviorProcessor<Boolean> getLastSyncSubject() {
        return lastSyncSubject;
    }

    public BehaviorSubject<Boolean> getProfileLoadedSubject() {
        return profileLoadedSubject;
    }

    public BehaviorSubject<Boolean> getCheckedSubject() {
        return checkedSubject;
    }

    public BehaviorSubject<Boolean> getUpdateDoneSubject() {
        return updateDoneSubject;
    }

    public BehaviorSubject<Boolean> getCacheReadySubject() {
        return cacheReadySubject;
    }

    public String getSessionId() {
        return sessionId.toString();
    }

    /**
     * addAndGet is already atomic, and synchronized serializes callers on the instance too.
     * Successive calls return "1", "2", "3"; past Integer.MAX_VALUE the counter wraps to negative
     * values.
     */
    public synchronized String nextRequestId() {
        return String.valueOf(requestCounter.addAndGet(1));
    }

    /**
     * Read from the customization cache, so the value reflects the last customization that was
     * loaded; isAppVersionSupported compares it with the app's version code.
     */
    public int getMinAndroidVersion() {
        CustomizationCache customizationCache =
                CustomizationCache.getInstance();
        return customizationCache.getInt("min_android_version");
    }

    /**
     * Expects exactly two dot-separated integers. "3.7" gives major 3 and minor 7; "3" or "3.7.1"
     * gives the unknown version; "3.x" throws NumberFormatException, which is logged and also
     * gives unknown.
     */
    public ApiVersion getApiVersion() {
        String apiVerstionStr =
                TaxophoneApplication.instance().getString(R.string.api_version);
        String[] apiVersionArr = apiVerstionStr.split("\\.");

        ApiVersion apiVersion;

        // split takes a regex, so the dot is escaped to split on literal dots.
        if (apiVersionArr.length == 2) {
            try {
                int major = Integer.parseInt(apiVersionArr[0]);
                int minor = Integer.parseInt(apiVersionArr[1]);

                apiVersion = new ApiVersion(major, minor);
            } catch (Throwable ex) {
                Logger2.getInstance().logException(ex);
                apiVersion = ApiVersion.getUnknown();
            }
        } else {
            apiVersion = ApiVersion.getUnknown();
        }

        return apiVersion;
    }

    /**
     * Each call starts a new round of loads without cancelling an earlier round, since nothing in
     * this method touches disposables beyond adding to it.
     */
    public void loadVtmData(VtmInfo targetVtm) {
        // Each load readies its own subject: a start waits for this load, not for an earlier one's
        // ready that the subject would replay before this one's comes too.
        cacheReadySubject = BehaviorSubject.create();
        // The analytics property is set only when a city is selected in the group; otherwise it is
        // skipped.
        CityInfo cityInfo =
                VtmSelector.getInstance().getSelectedCityInGroup();
        if (cityInfo != null) {
            AnalyticsManager.getInstance().setUserProperty(
                    cityInfo.getName(), targetVtm.getTitle());
        }

        // Each update method starts its work when it is called here, and mergeArray only waits for
        // their completions. The merge completes when all six complete and fails on the first
        // error. If any source stays pending, for example after a failed load that was only
        // logged, cacheReadySubject gets no value.
        Completable loadDefaultDataD = Completable.mergeArray(
                updateRequirementsIfNeeded(targetVtm),
                updateCustomizationIfNeeded(targetVtm),
                updateBradaDexIfNeeded(targetVtm),
                updateProfileAndRegions(targetVtm),
                updateLanguage(),
                new CacheableTileProvider(getMapProviderName(), 512,
                        512).prepare()
        );

        // cacheReadySubject::onError is bound to the subject created by this call.
        // notifyCacheReady reads the field only when it runs, so it emits on whichever subject the
        // field holds at that moment.
        Disposable loadDefaultDataDisposable = loadDefaultDataD.subscribe(
                this::notifyCacheReady, cacheReadySubject::onError);
        disposables.add(loadDefaultDataDisposable);

        // The result is delivered on the main thread; lastSyncSubject gets true on success and
        // false on failure.
        var lastSyncDisposable = TimeProvider
                .getInstance()
                .loadServerTime()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setLastSync, this::setLastSyncFailed);
        disposables.add(lastSyncDisposable);

        // News and routes load without being waited for, and they do not affect cache readiness;
        // errors are logged.
        disposables.add(
                NewsManager.getInstance().loadNews().subscribeOn(Schedulers.io()).subscribe(
                        InitialDataLoader::onListLoaded,
                        Logger2.getInstance()::logException));

        disposables.add(RouteManager.getInstance().loadRoutes().subscribeOn(Schedulers.io())
                .subscribe(() -> {}, Logger2.getInstance()::logException));
    }

    /**
     * Without a token, the saved language is not applied and ready completes at once.
     */
    private Completable updateLanguage() {
        BehaviorSubject<Boolean> ready = BehaviorSubject.create();

        // The ready subject is still created in this case, so callers always get a Completable
        // that has already completed.
        if (!AuthManager.getInstance().hasToken()) {
            ready.onComplete();
            return ready.ignoreElements();
        }

        final String lang =
                LanguageManager.getInstance().getSavedLanguageCode(
                        TaxophoneApplication.instance());

        // A saved code that is not available (none, or the device's language: "") leaves the
        // device's language as it is, and ready completes at once.
        if (LanguageManager.getInstance().isAvailable(lang)) {
            // The saved code is applied as a SYSTEM-source language. If applying it fails, the
            // error is logged and ready stays pending, which holds the merge in loadVtmData.
            Language l = new Language(lang, Language.Source.SYSTEM);
            disposables.add(LanguageManager.getInstance().applyLanguageCompletable(l)
                    .subscribeOn(Schedulers.io())
                    .subscribe(ready::onComplete, Logger2.getInstance()::logException));
        } else {
            ready.onComplete();
        }

        return ready.ignoreElements();
    }

    private static void onListLoaded(List articles) {
    }

    private void notifyCacheReady() {
        cacheReadySubject.onNext(true);
    }

    private void setLastSync(Date date) {
        lastSyncSubject.onNext(true);
    }

    private void setLastSyncFailed(Throwable err) {
        lastSyncSubject.onNext(false);
    }

    /**
     * Maps the configured provider to the name passed to CacheableTileProvider. DOUBLE_GIS, any
     * other value and a null provider all give "gis".
     */
    private String getMapProviderName() {
        MapSettings.MapProvider mapProvider = MapSettings.getInstance().getProvider();
        if (mapProvider == MapSettings.MapProvider.DOUBLE_GIS) {
            return "gis";
        } else if (mapProvider == MapSettings.MapProvider.OSM) {
            return "osm";
        } else if (mapProvider == MapSettings.MapProvider.CUSTOM) {
            return "custom";
        } else {
            // Reached for a provider outside the three listed above, including null.
            return "gis";
        }
    }

    /**
     * Follows the same call-time pattern as the other cache checks. An outdated customization
     * starts a reload and clears the Glide cache for the calling thread's kind. A failed reload is
     * logged and leaves the returned Completable pending.
     */
    private Completable updateCustomizationIfNeeded(VtmInfo targetVtm) {
        BehaviorSubject<Boolean> ready = BehaviorSubject.create();
        CustomizationCache customCache = CustomizationCache.getInstance();
        boolean shouldUpdate =
                CustomizationCache.isOutdated(customCache.getCustomization(), targetVtm);

        if (shouldUpdate) {
            Logger2.getInstance().debug(InitialDataLoader.class,
                    "shouldUpdateCustomization == true");

            var customizationLoad = customCache.load().subscribeOn(Schedulers.io())
                    .subscribe(ready::onComplete, InitialDataLoader::logCustomizationError);

            disposables.add(customizationLoad);
            // Runs right after the reload has started, not after it finishes.
            clearGlideCache();
        } else {
            customCache.updateCacheType(CacheableData.CacheType.CACHE_CHECKED);
            ready.onComplete();
        }

        return ready.ignoreElements();
    }

    /**
     * Compares the app's version code with the minimum from customization. For example, a minimum
     * of 120 and a code of 118 gives false, while 120 or more gives true.
     */
    public boolean isAppVersionSupported(Context context) {
        int minAndroidVersion = getMinAndroidVersion();

        int appVersionCode;

        try {
            appVersionCode = AppPrefs.getAppVersionCode(context);
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.getInstance().logException(e);
            // When the version code cannot be read, it is taken as equal to the minimum, so the
            // check passes.
            appVersionCode = minAndroidVersion;
        }

        return appVersionCode >= minAndroidVersion;
    }

    public boolean isCacheLoaded() {
        return cacheLoaded;
    }

    public boolean isProfileLoaded() {
        return profileLoaded;
    }

    /**
     * Used for logout. It clears client, customization, payment and auth state, then the shared
     * session state, and ends with logoutCleanup, which disposes every pending load of this
     * loader.
     */
    public void resetSession() {
        ClientInfoManager.getInstance().reset();
        CustomizationCache.getInstance().clearCache();

        PaymentController.getInstance().clearCache();

        OrderProvider.getInstance().destroyTemplate();

        AuthManager.getInstance().resetEmitter();

        clearSessionState();

        logoutCleanup();
    }

    /**
     * Resets order, payment, photo and promotion state, then the shared session state. Unlike
     * resetSession, it leaves the loader's subscriptions running.
     */
    public void restoreSession() {
        OrderProvider orderProvider = OrderProvider.getInstance();

        orderProvider.resetOrderCache();
        orderProvider.sendOrderLater();
        orderProvider.removeActiveOrder();

        PaymentController.getInstance().resetPaymentState();
        PhotoSelector.getInstance().clear();

        PromotionFacade.getInstance().resetAll();

        clearSessionState();
    }

    /**
     * Shared by the three session methods. It resets the cached crews, requirements, payment,
     * orders, city, cancel reasons and Jalda state, and cancels the Glide-clearing task last.
     */
    private void clearSessionState() {
        CrewTypesCache.getInstance().resetInstance();
        RequirementsRepository.getInstance().release();

        PaymentController.getInstance().resetState();

        CrewsManager.getInstance().resetInstance();

        OrderProvider.getInstance().resetAll();

        CityResolver.getInstance().reset();
        // After the resolver is reset, the city is explicitly set to null so that no selected city
        // remains.
        CityResolver.getInstance().setCity(null);

        CancelReasonsRepository.getInstance().clearInstance();
        OrderProvider.getInstance().resetSession();

        PromotionFacade.getInstance().setCheckInProgress(false);
        JaldaToService.getInstance().resetState();

        disposeLoadingIfActive();
    }

    /**
     * Adapts getCitiesSingle to the flatMap in updateCityInfo; the incoming value is not used.
     */
    private Single<Boolean> loadStartupData(Boolean tokenValid) {
        return getCitiesSingle();
    }

    /**
     * Saves the order template before clearing, whereas resetSession destroys it; only the bonus
     * part of the payment state is reset.
     */
    public void endSession() {
        OrderProvider.getInstance().saveTemplate();
        PaymentController.getInstance().resetBonusOnly();
        PromotionFacade.getInstance().resetAll();
        PhotoSelector.getInstance().clear();
        clearSessionState();
    }

    /**
     * Clears language subscriptions, news, client info, the auth tracker and order subscriptions,
     * then disposes every subscription this loader holds.
     */
    private void logoutCleanup() {
        LanguageManager.getInstance().clearSubscriptions();
        NewsManager.getInstance().clearCache();
        ClientInfoManager.getInstance().clear();
        AuthManager.getInstance().resetTracker();
        OrderProvider.getInstance().clearDisposables();

        clearDisposables();
    }

    private void clearDisposables() {
        disposables.clear();
    }

    /**
     * Returns the first client in list order that qualifies. An entity client or a family account
     * for a super user qualifies, and so does a personal account unless it is a family account for
     * a simple user. With [personal family-for-simple-user, entity], the entity is returned. null
     * or empty lists give null.
     */
    private ClientInfo getPrimaryClient() {
        var clients = ClientInfoManager.getInstance().getClients();
        if (clients == null || clients.isEmpty()) {
            return null;
        }

        for (Object item : clients) {
            ClientInfo info = (ClientInfo) item;
            // null entries in the list are skipped rather than dereferenced.
            boolean isPrimary = info != null &&
                    (info.isEntityClientType() || info.isFamilyAccountForSuperUser() ||
                            (info.isPersonalAccount() && !info.isFamilyAccountForSimpleUser()));
            if (isPrimary) {
                return info;
            }
        }

        return null;
    }

    /**
     * When the primary client has no payment gate owner id, the stored one is sent in a client
     * update and the other update arguments are passed as null. Otherwise, or without a primary
     * client, it succeeds with true and makes no request.
     */
    private Single<Boolean> syncPaymentGate() {
        ClientInfo primary = getPrimaryClient();
        if (primary != null && TextUtils.isEmpty(primary.getPaymentGateOwnerId())) {
            return ClientInfoManager.getInstance().updateClientInfo(null, null, null, null,
                    getStoredPaymentGateOwner(), null);
        }
        return Single.just(true);
    }

    // Delay before the rest of the startup chain; longer while the payment gate owner is being sent
    private long getPaymentGateTimeout() {
        // Evaluated when loadAllData builds its chain, so it checks the client list from before
        // that chain's own client info sync.
        ClientInfo primary = getPrimaryClient();
        if (primary != null && TextUtils.isEmpty(primary.getPaymentGateOwnerId())) {
            return 1000;
        }
        return 1;
    }

    /**
     * Runs after refreshClients in the loadAllData chain. A primary client whose owner id is
     * non-empty and differs, ignoring case, from the current stored id is saved, and cities are
     * reloaded. An id like "AB12" against a current "ab12" counts as equal and leads to
     * checkPaymentGate, as do empty and null ids.
     */
    private void loadPaymentGateOwner() {
        ClientInfo primary = getPrimaryClient();
        String current = PaymentGateOwnerStorage.getCurrentOwnerId();
        if (primary == null) {
            return;
        }
        String owner = primary.getPaymentGateOwnerId();
        // equalsIgnoreCase accepts a null current value and returns false, so a missing current id
        // leads to a save.
        if (owner != null && !owner.isEmpty() && !owner.equalsIgnoreCase(current)) {
            savePaymentGateOwner(owner);
            updateCityInfo();
        } else {
            checkPaymentGate();
        }
    }

    /**
     * Profile favourites with no cached ones build an address request; cached favourites with no
     * profile ones are uploaded to the profile. When both lists differ the cached ones are rebuilt
     * from the profile; the same addresses are left untouched.
     */
    private Completable syncFavourites(List loadedFavourites) {
        final ClientInfoManager cm = ClientInfoManager.getInstance();
        ClientInfo client = cm.getClientInfo();
        // Without client info there is no profile list to compare against, so nothing is synced.
        if (client == null) {
            return Completable.complete();
        }

        boolean profileHasFavourites =
                client.getFavourites() != null && !client.getFavourites().isEmpty();
        boolean cachedHasFavourites = loadedFavourites != null && !loadedFavourites.isEmpty();

        // Profile has favourites but the local list is empty: the profile's favourite addresses
        // are saved locally, unless that list is itself empty.
        if (profileHasFavourites && !cachedHasFavourites) {
            List clientFavs = cm.getFavouriteAddresses();
            boolean hasClientFavs = clientFavs != null && !clientFavs.isEmpty();
            if (!hasClientFavs) {
                return Completable.complete();
            }
            return SavedAddressesProvider.getInstance().saveHistoryAddresses(clientFavs);
        } else if (cachedHasFavourites
                && (client.getFavourites() == null || client.getFavourites().isEmpty())) {
            List merged = cm.toFavourites(loadedFavourites);
            return ClientInfoManager.getInstance()
                    .updateClientInfo(null, null, null, null, null, merged)
                    .ignoreElement();
        } else if (!SavedAddressesProvider.getInstance().areSameAddresses(loadedFavourites,
                client.getFavourites())) {
            List clientFavs = cm.getFavouriteAddresses();
            boolean hasClientFavs = clientFavs != null && !clientFavs.isEmpty();
            if (!hasClientFavs) {
                return Completable.complete();
            }
            return SavedAddressesProvider.getInstance().saveHistoryAddresses(clientFavs);
        } else {
            return Completable.complete();
        }
    }

    /**
     * Loads promo codes for the current client's id; without client info it completes without a
     * request.
     */
    private Completable syncClientData() {
        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
        if (client != null) {
            return PromotionFacade.getInstance().loadPromoCodes(client.getId()).ignoreElement();
        }
        return Completable.complete();
    }

    /**
     * Reloads cities for the current access token, then runs getCitiesSingle through
     * loadStartupData. The result is not used, and errors end the chain.
     */
    private void updateCityInfo() {
        String token = AuthManager.getInstance().getAccessToken();
        Disposable cityLoading = PushProvider.getInstance().loadCitiesForToken(token, true)
                .flatMap(this::loadStartupData).observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
                .subscribe(InitialDataLoader::onCityOffersLoaded, InitialDataLoader::logCityError);
        disposables.add(cityLoading);
    }

    private static void onCityOffersLoaded(Boolean ready) {
    }

    private static void logCityError(Throwable error) {
    }

    /**
     * Loads cities only when a token exists, the provider is not marked loaded and its city list
     * is non-empty. In every other case it succeeds at once with true.
     */
    private Single<Boolean> loadCitiesSingle() {
        boolean authenticated = AuthManager.getInstance().hasToken();
        boolean hasCities = PushProvider.getInstance().isLoaded();
        boolean isEmptyCities = PushProvider.getInstance().getCities() == null
                || PushProvider.getInstance().getCities().isEmpty();

        if (authenticated && !hasCities && !isEmptyCities) {
            return PushProvider.getInstance().loadCities(true);
        }
        return Single.just(true);
    }

    /**
     * Like loadCitiesSingle but without the loaded check, so a non-empty list is reloaded even
     * when it is already marked loaded.
     */
    private Single<Boolean> getCitiesSingle() {
        boolean authenticated = AuthManager.getInstance().hasToken();
        boolean isEmptyCities = PushProvider.getInstance().getCities() == null
                || PushProvider.getInstance().getCities().isEmpty();
        if (authenticated && !isEmptyCities) {
            return PushProvider.getInstance().loadCities(true);
        }
        return Single.just(true);
    }

    /**
     * The first call constructs the instance, which also refreshes the auth session; later calls
     * return that same object.
     */
    static public InitialDataLoader getInstance() {
        if (instance == null) {
            instance = new InitialDataLoader();
        }

        return instance;
    }
}
