/*
 * Holds the app-wide crew lists that the main screen shows and keeps them in step with the crew
 * streams from CrewsLoader. There are two lists: pendingCrews, which the track streams merge into,
 * and crews, which the other streams merge into, replace or filter. Each load method maps its
 * stream through a step that updates one list and then passes the emitted list on, so the state
 * changes only when items reach a subscriber. The read methods sort or filter a list through
 * CrewComparators, and the flag methods read MainScreenSettings. The photo methods wrap
 * CrewsLoader calls in Rx types that run on subscribe.
 */
package app.crews;

import android.text.TextUtils;

import app.cyvabex.MainScreenSettings;
import app.format.DateUtils2;
import app.prefs.AppPrefs;
import app.tracking.CrewTypesCache;
import app.transport.special.JaldaToService;

import routes.RouteManager;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.internal.CrewComparators;
import ru.zenrenix.taxophone.provider.crews_provider.internal.CrewsLoader;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderTrackUtils;

@SuppressWarnings("unchecked")
public class CrewsManager {
    /**
     * Volatile plus the double check in getInstance means the lock is taken only while no instance
     * exists, and other threads see a fully built manager.
     */
    private static volatile CrewsManager instance;
    private static final String LAUNCH_COUNT_KEY = "main_screen_launch_count";
    /**
     * Changed only through setLoading, startUpdates and stopUpdates; none of the stream methods
     * here set it.
     */
    private boolean loading;
    private boolean crewSelected;
    private long connectionTimeout;

    /**
     * Final and never reassigned, so getPendingCrews hands out the live list. Copy-on-write lets
     * removeStaleKeyPoints iterate over a snapshot while stream merges write to it.
     */
    private final CopyOnWriteArrayList pendingCrews = new CopyOnWriteArrayList();
    /**
     * May be replaced by a list a stream emitted (replaceCrews, filterByCrewType), after which
     * getCrews and clearCrews act on that same list object.
     */
    private List crews = new ArrayList();

    private String trackTime;

    private CrewsManager() {
        this.trackTime = createTrackTime();
    }

    private String createTrackTime() {
        Date now = DateUtils2.now();
        return DateUtils2.formatDate(now);
    }

    public static CrewsManager getInstance() {
        if (instance == null) {
            synchronized (CrewsManager.class) {
                if (instance == null) {
                    instance = new CrewsManager();
                }
            }
        }

        return instance;
    }

    public void setConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public long getConnectionTimeout() {
        int checkConnectionTimeout = TaxophoneApplication.instance().getResources().getInteger(R.integer.check_connection_timeout);
        // Returns the smaller of the stored value and the resource value: stored 30000 with
        // resource 15000 gives 15000. Until setConnectionTimeout is called the stored value is 0,
        // so the result is at most 0.
        return Math.min(this.connectionTimeout, checkConnectionTimeout);
    }

    public int getRetryCount() {
        return MainScreenSettings.getCrewStateFilter();
    }

    public String formatCrewNames() {
        return CrewComparators.formatNames(this.crews);
    }

    private void mergeCrews(List existingList, List newList) {
        CrewComparators.mergeCrewLists(existingList, newList);
    }

    public void setTrackTime(String trackTime) {
        this.trackTime = trackTime;
    }

    public CrewInfo findCrewAt(int position) {
        // When crews has items it is searched; otherwise pendingCrews is searched. If that finds
        // nothing, the lookup below runs on crews.
        List source = (this.crews != null && !this.crews.isEmpty()) ? this.crews : pendingCrews;
        CrewInfo found = CrewComparators.findCrewAt(source, position);
        if (found != null) {
            return found;
        }
        return CrewComparators.findCrewAt(this.crews, position);
    }

    public void clearCrews() {
        if (this.crews != null)
            this.crews.clear();
    }

    public void clearPending() {
        if (this.pendingCrews != null)
            this.pendingCrews.clear();
    }

    public boolean hasCrews() {
        return this.crews != null && this.crews.size() > 0;
    }

    public int getRefreshInterval() {
        return MainScreenSettings.getMaxDriverMapCount();
    }

    public double getRadiusMeters() {
        // Multiplies the setting by 1000, so a setting of 2.5 gives 2500.0.
        return MainScreenSettings.getCrewDisplayRadius() * 1000.0;
    }

    public List getFilteredCrews() {
        return CrewComparators.filterCrews(this.crews);
    }

    public List getCrews() {
        return this.crews;
    }

    public List filterCrewsFor(List crewsList) {
        return CrewComparators.filterCrews(crewsList);
    }

    public List getFreeCrews() {
        return CrewComparators.filterFreeCrews(this.crews);
    }

    public List getFreeCrewsFrom(List sourceCrews) {
        return CrewComparators.filterFreeCrews(sourceCrews);
    }

    public List getSortedCrews() {
        return CrewComparators.sortCrewList(this.crews);
    }

    private static void preloadCrewPhoto(CrewInfo crewInfo, int desiredWidth, int desiredHeight) {
        CrewsLoader.fetchCarPhotoByCrewId(crewInfo, desiredWidth, desiredHeight);
    }

    // Loads the photo sized for the available crews list, then emits the same crew
    public Single<CrewInfo> loadAvailableCrewPhoto(CrewInfo crewInfo) {
        // The dimensions are read when this method is called. The fetch itself runs only on
        // subscribe, and then the Single emits the same CrewInfo it was given.
        int desiredWidth = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.extra_large_margin);
        int desiredHeight = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.available_crew_item_photo_height);
        return Completable.fromAction(() -> preloadCrewPhoto(crewInfo, desiredWidth, desiredHeight)).toSingle(() -> toLoadedCrew(crewInfo));
    }

    private static CrewInfo toLoadedCrew(CrewInfo crewInfo) {
        return crewInfo;
    }

    public long getLastUpdateTime() {
        return MainScreenSettings.getUpdateIntervalMillis();
    }

    public boolean isAddToFavoritesAllowed() {
        return MainScreenSettings.isAddToFavoritesAllowed();
    }

    public boolean isAddToBlacklistAllowed() {
        return MainScreenSettings.isAddToBlacklistAllowed();
    }

    public boolean isChooseCrewAllowed() {
        return MainScreenSettings.isChooseCrewAllowed();
    }

    public boolean containsCrew(List list, CrewInfo crewInfo) {
        return CrewComparators.containsCrewItem(list, crewInfo);
    }

    public int getCrewGroupMode() {
        return MainScreenSettings.getCrewClassFilter();
    }

    public boolean isAvailable() {
        return MainScreenSettings.isShowDriversRating();
    }

    public boolean isCarPhotoAllowed() {
        return MainScreenSettings.isCarPhotoAllowed();
    }

    private static CrewInfo loadCrewPhotoCallable(CrewInfo crewInfo, int targetWidth, int targetHeight) {
        return CrewsLoader.fetchCarPhotoByCarId(crewInfo, targetWidth, targetHeight);
    }

    public boolean isLoading() {
        return this.loading;
    }

    public boolean isDriverPhotoAllowed() {
        return MainScreenSettings.isDriverPhotoAllowed();
    }

    public Completable loadCrewPhotoTask(CrewInfo crewInfo, int maxWidth, int maxHeight) {
        return Completable.fromAction(() -> {
            loadCrewPhotoAsync(crewInfo, maxWidth, maxHeight);
        });
    }

    private static void loadCrewPhotoAsync(CrewInfo crewInfo, int targetWidth, int targetHeight) {
        CrewsLoader.fetchCarPhotoByCrewId(crewInfo, targetWidth, targetHeight);
    }

    public List removeStaleKeyPoints() {
        // The subset is computed first, from the route, bus or default ordering. The loop below
        // then compares every pending crew against it.
        List subset = selectCrewSubset(this.pendingCrews);
        CopyOnWriteArrayList pending = this.pendingCrews;
        if (pending != null) {
            Iterator iterator = pending.iterator();

            // Iterates a snapshot of the copy-on-write list and skips null entries. Each crew that
            // is not in the subset, as judged by contains/equals, gets its key points replaced
            // with an empty list, while subset crews keep theirs.
            while (iterator.hasNext()) {
                CrewInfo c = (CrewInfo) iterator.next();
                if (c != null && !subset.contains(c)) {
                    c.setCrewKeyPoints(new LinkedList());
                }
            }
        }
        return subset;
    }

    public boolean isVehicleListCollapsed() {
        return MainScreenSettings.isVehicleListCollapsed();
    }

    private static CrewInfo loadDriverPhotoCallable(CrewInfo crewInfo, int maxWidth, int maxHeight) {
        return CrewsLoader.fetchCarPhotoByCarId(crewInfo, maxWidth, maxHeight);
    }

    public boolean isHideCrewsOnAutosearch() {
        return MainScreenSettings.isHideCrewsOnAutosearch();
    }

    public boolean isShowAllCrewsOnMainScreen() {
        return MainScreenSettings.isShowAllCrewsOnMainScreen();
    }

    private static CrewInfo loadCrewPhotoSmall(CrewInfo crewInfo, int maxDimension) {
        return CrewsLoader.loadDriverPhoto(crewInfo, maxDimension);
    }

    public boolean isShowCarsOnSelection() {
        return MainScreenSettings.isShowCarsOnSelection();
    }

    public boolean hasNamedDriver() {
        // Reads the active list through the singleton rather than this object.
        List activeCrews = CrewsManager.getInstance().getActiveCrews();
        if (activeCrews != null && !activeCrews.isEmpty()) {
            Iterator iterator = activeCrews.iterator();

            CrewInfo ci;
            // Stops with true at the first non-null crew whose driver name is non-empty, and
            // returns false once the iterator runs out. For [null, name "", name "A"] it reaches
            // the third crew and returns true.
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                ci = (CrewInfo) iterator.next();
            } while (ci == null || TextUtils.isEmpty(ci.getDriverName()));

            return true;
        } else {
            return false;
        }
    }

    public boolean areSameCrews(List list1, List list2) {
        return CrewComparators.compareCrewLists(list1, list2);
    }

    public Single<CrewInfo> loadCrewPhoto(CrewInfo crewInfo) {
        Callable<CrewInfo> callable;
        // Only the target size differs between the two branches. Both callables end in
        // fetchCarPhotoByCarId.
        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            int desiredWidth = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.extra_large_margin);
            int desiredHeight = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.available_crew_item_photo_height);
            callable = () -> loadCrewPhotoCallable(crewInfo, desiredWidth, desiredHeight);
        } else {
            int desiredWidth = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.crew_info_image_width);
            int desiredHeight = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.driver_photo_size);
            callable = () -> loadDriverPhotoCallable(crewInfo, desiredWidth, desiredHeight);
        }

        // The fetch is deferred until subscription. In RxJava 2, a null result from the callable
        // is delivered as an error rather than an item.
        return Single.fromCallable(callable);
    }

    public Single<CrewInfo> loadDriverPhoto(CrewInfo crewInfo) {
        final int maxDimension = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.driver_photo_size);
        return Single.fromCallable(() -> loadCrewPhotoSmall(crewInfo, maxDimension));
    }

    private List selectCrewSubset(List list) {
        // A route takes precedence: an active route sorts by route. Otherwise, selected buses are
        // filtered, and in every other case the default sort applies.
        return RouteManager.getInstance().isRouteActive() ? CrewComparators.sortByRoute(list)
                : (CrewTypesCache.getInstance().isBusesSelected()
                ? CrewComparators.filterBuses(list)
                : (CrewComparators.sortDefault(list)));
    }

    public Flowable<List> loadCrewsOnline() {
        // Each emission is merged into pendingCrews before the subscriber sees the unchanged list.
        return CrewsLoader.getCrewTracksStream().map(list -> updatePendingCrews((List) list));
    }

    public Single<List> fetchAvailableCrewsSingle() {
        return CrewsLoader.getCrewTracksSingle().map(list -> updatePendingFromList((List) list));
    }

    public Flowable<List> loadCrewsObservable() {
        return CrewsLoader.getFilteredCrewsStream().map(list -> filterByCrewType((List) list));
    }

    public Flowable<List> loadCrewsForOrder() {
        // Unlike the other streams, this one makes crews the emitted list itself instead of
        // merging into it.
        return CrewsLoader.getSlowAvailableCrewsStream().map(list -> replaceCrews((List) list));
    }

    public Flowable<List> loadOpenCrews() {
        return CrewsLoader.getOrderCrewsStream().map(list -> updateCrewList((List) list));
    }

    public Flowable<List> loadCrewsFromCache() {
        return CrewsLoader.getAvailableCrewsStream().map(list -> updateCrewsFiltered((List) list));
    }

    public void refreshTrackTime() { this.trackTime = this.createTrackTime(); }

    public String getTrackTime() {
        // A null or empty track time is replaced with the current formatted time.
        if (TextUtils.isEmpty(this.trackTime))
            this.trackTime = createTrackTime();
        String clamped = OrderTrackUtils.clampRequestTime(this.trackTime);
        // The clamped value is stored back, so later calls start from it.
        this.trackTime = clamped;
        return clamped;
    }

    //
    // Результат зависит от getCrewGroupMode()
    //
    private List filterByCrewType(List source) {
        // Only group mode 1 filters. In any other mode, crews becomes the source list object
        // itself.
        if (getCrewGroupMode() != 1) {
            this.crews = source;
            return source;
        }

        List filtered = new ArrayList();
        CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        // With no selected crew type, no filtering is done.
        if (crewType == null) {
            this.crews = source;
            return source;
        }

        for (Object obj : source) {
            CrewInfo crew = (CrewInfo) obj;
            // A crew matches when its group id equals the selected type's id.
            if (crew != null && crew.getCrewGroupId() == crewType.getCrewTypeId()) {
                filtered.add(crew);
            }
        }


        // Only crews is narrowed; the caller still gets every crew. With type id 3 and source
        // groups [3, 5, 3], crews holds two crews and the emitted list holds three.
        this.crews = filtered;
        return source;
    }

    private List applyCrewUpdate(List source) {
        // The list is sorted by distance before the merge, but the unsorted source is what gets
        // passed downstream.
        List filtered = filterCrewList(source);
        mergeCrews(this.crews, filtered);
        return source;
    }

    private List updatePendingCrews(List data) {
        mergeCrews(this.pendingCrews, data);
        return data;
    }

    private List updatePendingFromList(List data) {
        mergeCrews(this.pendingCrews, data);
        return data;
    }

    private List updateCrewsFiltered(List data) {
        List filtered = filterCrewList(data);
        mergeCrews(this.crews, filtered);
        return data;
    }

    private List updateCrewList(List data) {
        mergeCrews(this.crews, data);
        return data;
    }

    private List replaceCrews(List data) {
        // Aliasing: a later clearCrews clears this emitted list too.
        this.crews = data;
        return data;
    }

    private List filterCrewList(List source) {
        return CrewComparators.sortByDistance(source);
    }

    public List selectCrews(List source, boolean unused, int maxCount) {
        return CrewComparators.selectCrewsWithOptions(source, isShowCarsOnSelection(), unused, maxCount);
    }

    /**
     * The next getInstance builds a new manager with empty lists and a fresh track time. Code that
     * holds the old reference keeps using the old object.
     */
    public void resetInstance() { CrewsManager.instance = null; }

    public void processQueue(Queue queue) {
        CrewComparators.processQueueItems(queue);
    }

    public List getPendingCrews() {
        return this.pendingCrews;
    }

    public List getActiveCrews() {
        return this.crews;
    }

    public Integer indexOfCrew(List list, CrewInfo crewInfo) {
        return CrewComparators.indexOfCrewItem(list, crewInfo);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public Single<List> loadNearbyCrews() {
        return CrewsLoader.fetchCrewsSingle().map(list -> applyCrewUpdate((List) list));
    }

    // The crew settings and state the screens ask about:

    public boolean isFavoritesEnabled() {
        return MainScreenSettings.isAddToFavoritesAllowed();
    }

    public boolean isFavoritesAvailable() {
        return isFavoritesEnabled();
    }

    public boolean isBlackListEnabled() {
        return MainScreenSettings.isAddToBlacklistAllowed();
    }

    public boolean isCarPhotoEnabled() {
        return MainScreenSettings.isCarPhotoAllowed();
    }

    public boolean isDriverPhotoEnabled() {
        return MainScreenSettings.isDriverPhotoAllowed();
    }

    public boolean isListCollapsed() {
        return MainScreenSettings.isVehicleListCollapsed();
    }

    /** Crews are hidden while the automatic search runs, and so are the hints about them. */
    public boolean isHintsDisabled() {
        return MainScreenSettings.isHideCrewsOnAutosearch();
    }

    public boolean isOrderFromCrewAllowed() {
        return isChooseCrewAllowed();
    }

    public boolean isAvailableCrewsEnabled() {
        return isShowCarsOnSelection();
    }

    /** Crews' positions are polled on the main screen. */
    public boolean isCrewsTrackingEnabled() {
        // An interval of zero or below turns tracking off.
        return MainScreenSettings.getUpdateIntervalMillis() > 0;
    }

    public boolean isEnabled() {
        return isCrewsTrackingEnabled();
    }

    /** Every crew is shown on the main screen, not only the selected type's. */
    public boolean isFlagD() {
        return isShowAllCrewsOnMainScreen();
    }

    /** The client may not pick the crew. */
    public boolean isFlagA() {
        return !isChooseCrewAllowed();
    }

    /** The list of crews starts collapsed. */
    public boolean isFlagZ() {
        return isListCollapsed();
    }

    /** The client may pick the crew. */
    public boolean isFlagW() {
        return isChooseCrewAllowed();
    }

    /** The selected crew type takes auction orders. */
    public boolean isAuctionEnabled() {
        CrewType type = CrewTypesCache.getInstance().getSelectedCrewType();
        // With no selected type, the result is false.
        return type != null && type.canUseAuctionOrders();
    }

    public boolean hasPendingRequest() {
        // pendingCrews is final and initialised, so no null check is needed here.
        return !this.pendingCrews.isEmpty();
    }

    public boolean hasSelectedCrew() {
        return crewSelected;
    }

    public void setCrewSelected(boolean crewSelected) {
        this.crewSelected = crewSelected;
    }

    public void startUpdates() {
        setLoading(true);
    }

    public void stopUpdates() {
        setLoading(false);
    }

    /** The crews shown are stale: they are dropped until the next update brings new ones. */
    public void setNeedsUpdate(boolean needsUpdate) {
        // Passing false does nothing, and there is nothing that restores cleared crews.
        if (needsUpdate) {
            clearCrews();
        }
    }

    public void reset() {
        clearCrews();
        clearPending();
    }

    /** How many times the main screen has been opened, counting this one. */
    public int getLaunchCount() {
        // With no stored value the count is 1.
        return AppPrefs.getIntOrDefault(LAUNCH_COUNT_KEY, 1);
    }

    public void markLaunched() {
        // This is a read followed by a write: the first call stores 2.
        AppPrefs.putInt(LAUNCH_COUNT_KEY, getLaunchCount() + 1);
    }

    public Single<CrewInfo> loadCrewPhotoSingle(CrewInfo crewInfo) {
        return loadCrewPhoto(crewInfo);
    }

    public List getNearbyCrews() {
        return getSortedCrews();
    }

    public List getNearestCrews() {
        return getSortedCrews();
    }

    public List getAvailableCrews() {
        return getActiveCrews();
    }

    public int getCrewsCount() {
        // A null list counts as 0.
        return this.crews != null ? this.crews.size() : 0;
    }
}
