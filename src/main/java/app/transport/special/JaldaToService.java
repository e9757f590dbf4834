/*
 * Keeps the client-side state for orders that group several vehicles into one bundle, and exposes
 * RxJava sources that check, load, poll, create and cancel those bundles through a JaldaToManager
 * and a JaldaToLoader. Most async methods first require an access token, client info and its
 * isCanUseJaldaTo flag, then read the token and VTM key at call time and run the blocking request
 * inside fromCallable or a Flowable.interval tick. Results pass through private setters that write
 * the singleton's shared fields, chiefly bundlesMap, orderBundleId, orderBundle, transportOrder,
 * carsForBundle and the work type and history caches. Polling and one-shot loads merge into
 * bundlesMap through CrewTypeResolver and then re-resolve the current bundle and order from the
 * ids held here. createOrderAsync needs carsForBundle from loadCarsForBundleAsync first, and the
 * polling and cancel calls act on whatever orderBundleId holds when they run.
 */
package app.transport.special;

import app.tracking.CrewTypesCache;

import app.order.OrderProvider;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import tellato.VtmSelector;

import auth.AuthManager;

import clientinfo.ClientInfoManager;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryPreferences;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.internal.CrewTypeResolver;
import ru.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToLoader;
import ru.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToManager;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

public class JaldaToService {
    private static volatile JaldaToService instance;
    /**
     * Performs the server calls for availability, bundle lists, orders of a bundle, history,
     * bundle creation and cancellation.
     */
    private final JaldaToManager manager = new JaldaToManager();
    /**
     * Supplies the number of history entries that loadHistory asks the server for.
     */
    private final OrdersHistoryPreferences historyCounter = new OrdersHistoryPreferences();
    /**
     * A PublishSubject, so only subscribers present when setCarsForBundle posts a bundle receive
     * it, and nothing is replayed to later subscribers.
     */
    private final PublishSubject<CarsForOrderBundle> eventBus = PublishSubject.create();
    /**
     * Set when loadCarsForBundleAsync succeeds and cleared by resetSelection and
     * resetCarsForBundle; add and remove calls edit its transport item list in place, and
     * createOrderAsync fails with "parameter error" while it is null.
     */
    private CarsForOrderBundle carsForBundle;
    /**
     * Cache filled by loadWorkTypesAsync and dropped by setNeedsReload(true); a null or empty list
     * counts as not cached.
     */
    private List<WorkType> workTypes;
    private WorkType selectedWorkType;
    private boolean workTypeConfirmed;
    /**
     * Recorded after each add or remove; while true, a newly loaded carsForBundle has its
     * transport items cleared.
     */
    private boolean transportItemsEmpty;
    private boolean transportListChanged;
    /**
     * Id of the current bundle; resetState sets it to 0, and the polling of orders, the
     * re-resolution of orderBundle and the cancel task all read it when they run.
     */
    private long orderBundleId;
    /**
     * Re-resolved by CrewTypeResolver.findOrder after each merge of orders, and the target of
     * requestDriverCall.
     */
    private JaldaToOrder transportOrder;
    /**
     * Used as the key into bundlesMap; it is replaced by CrewTypeResolver.findBundle after every
     * merge of bundles.
     */
    private OrderBundle orderBundle;
    /**
     * Starts false; only setDisabled and resetState change it, and resetState sets it to true.
     */
    private boolean disabled = false;
    private boolean itemSelectionActive;
    private boolean destinationsEnabled;
    /**
     * Reassigned to the result of each CrewTypeResolver merge, so a reference obtained from
     * getBundlesMap may stop being the current map after the next load.
     */
    private ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> bundlesMap = new ConcurrentHashMap<>();
    /**
     * History cache; while it holds items, loadHistoryAsync returns it without a request.
     */
    private List<RenviLorItem> bundlesList;
    private JaldaToOrder pendingOrder;
    private RenviLorItem historyItem;
    private List<JaldaToOrder> bundleItems;

    /**
     * Double-checked lock on a volatile field, so other threads see the instance fully
     * constructed.
     */
    public static JaldaToService getInstance() {
        if (instance == null) {
            synchronized (JaldaToService.class) {
                if (instance == null) {
                    instance = new JaldaToService();
                }
            }
        }
        return instance;
    }

    private JaldaToService() {
    }

    /**
     * Polls the bundle list after the access checks; an IOException thrown inside map ends the
     * Flowable with onError, so polling stops at the first failed request and needs a new
     * subscription to resume.
     */
    public Flowable<List<OrderBundle>> loadOrdersAsync() {
        if (!AuthManager.getInstance().hasToken()) {
            return Flowable.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return Flowable.error(new IOException("access restricted"));
        }
        if (!clientInfo.isCanUseJaldaTo()) {
            return Flowable.error(new IOException("access restricted"));
        }
        // Token and VTM key are read once here and reused by every tick, so a later change of
        // either is seen only after resubscribing.
        String token = AuthManager.getInstance().getAccessToken();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        // Polls the server every 10 seconds
        Flowable<Long> source = Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS);
        Flowable<List<OrderBundle>> orders = source.map(id -> loadRenviLor(token, vtmKey, id));
        // updateBundles merges the fresh list into bundlesMap and re-resolves orderBundle before
        // subscribers receive the list.
        return orders.map(this::updateBundles);
    }

    /**
     * Loads the orders of one bundle without the token and client-info checks; ids of 0 or below
     * fail at once without a request, and the result is stored in bundleItems only, not merged
     * into bundlesMap.
     */
    public Single<List<JaldaToOrder>> loadBundleItemsAsync(long id) {
        if (id <= 0) {
            return Single.error(new IllegalArgumentException("empty bundle id error"));
        }
        String token = AuthManager.getInstance().getAccessToken();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        return Single.fromCallable(() -> loadBundleItems(id, token, vtmKey))
                .map(this::setBundleItems);
    }

    /**
     * Returns the cached history when it holds items; otherwise it loads the history and caches
     * the result.
     */
    public Single<List<RenviLorItem>> loadHistoryAsync(boolean clear) {
        if (!AuthManager.getInstance().hasToken()) {
            return Single.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!clientInfo.isCanUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }
        String token = AuthManager.getInstance().getAccessToken();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        // Clearing empties the cached list object in place, which also empties any list handed out
        // earlier, and makes the next check fall through to a request.
        if (clear && bundlesList != null) {
            bundlesList.clear();
        }
        // Example: a cache of 3 items with clear false returns those 3 items with no request; with
        // clear true the cache is emptied here and the history is loaded again.
        if (bundlesList != null && !bundlesList.isEmpty()) {
            return Single.just(bundlesList);
        }
        return Single.fromCallable(() -> loadHistory(token, vtmKey))
                .map(this::setBundlesList);
    }

    /**
     * Merges the loaded orders into bundlesMap under the given id, then re-resolves transportOrder
     * against orderBundle, which may be a different bundle from the one with this id.
     */
    public Single<List<JaldaToOrder>> loadOrderBundleAsync(long id) {
        if (id <= 0) {
            return Single.error(new IllegalArgumentException("empty bundle id error"));
        }
        String token = AuthManager.getInstance().getAccessToken();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        return Single.fromCallable(() -> loadOrderBundle(id, token, vtmKey))
                .map(orders -> applyBundleListById(id, orders));
    }


    public PublishSubject<CarsForOrderBundle> getEventBus() {
        return eventBus;
    }

    public WorkType getSelectedWorkType() {
        return selectedWorkType;
    }

    /**
     * Returns null while no work types have been loaded, since filterWorkTypes returns its
     * argument unchanged in that case.
     */
    public List<WorkType> getFilteredWorkTypes() {
        return filterWorkTypes(workTypes);
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isItemSelectionActive() {
        return itemSelectionActive;
    }

    public boolean areDestinationsEnabled() {
        return destinationsEnabled;
    }

    /**
     * Linear search for the first work type whose id equals the current bundle's type id; gives
     * the same result as findWorkTypeForBundle(orderBundle).
     */
    public WorkType getSelectedWorkTypeForBundle() {
        if (orderBundle != null && workTypes != null && !workTypes.isEmpty()) {
            for (WorkType type : workTypes) {
                if (type != null && type.getId() == orderBundle.getTypeId()) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Polls the orders of the current bundle without the access checks; each tick reads
     * orderBundleId anew inside loadCrewOrders, so setOrderBundleId redirects the poll without
     * resubscribing, and a failed request ends the Flowable.
     */
    public Flowable<List<JaldaToOrder>> loadBundlesAsync() {
        String token = AuthManager.getInstance().getAccessToken();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        // Polls the server every 10 seconds
        Flowable<Long> request = Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS);
        // Each tick merges into bundlesMap under orderBundleId and re-resolves transportOrder.
        Flowable<List<JaldaToOrder>> orders = request.map(id -> loadCrewOrders(token, vtmKey, id));
        return orders.map(this::applyBundleList);
    }

    public WorkType findWorkTypeForBundle(OrderBundle bundle) {
        if (bundle != null && workTypes != null && !workTypes.isEmpty()) {
            for (WorkType type : workTypes) {
                if (type != null && type.getId() == bundle.getTypeId()) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Removes the current bundle's entry only when both a current order and a current bundle are
     * set; with either null the map is left unchanged.
     */
    public void removeCurrentBundle() {
        if (transportOrder != null && orderBundle != null && bundlesMap != null) {
            bundlesMap.remove(orderBundle);
        }
    }

    public int getBundlesCount() {
        if (bundlesMap != null) {
            return bundlesMap.size();
        }
        return 0;
    }

    /**
     * Removes the first equal item from the list held by carsForBundle; a null item removes
     * nothing but still refreshes transportItemsEmpty, e.g. removing the last of one item sets it
     * to true.
     */
    public void removeTransportItem(TransportItem item) {
        if (carsForBundle != null) {
            List<TransportItem> items = carsForBundle.getTransportItems();
            if (item != null) {
                items.remove(item);
            }
            transportItemsEmpty = items.isEmpty();
        }
    }

    public CarsForOrderBundle getCarsForBundle() {
        return carsForBundle;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setOrderBundleId(long id) {
        orderBundleId = id;
    }

    public long getOrderBundleIdValue() {
        return orderBundleId;
    }

    /**
     * Writes the time zone onto the current bundle object; with no current bundle the call does
     * nothing.
     */
    public void setDepartureTimezone(TaxophoneTimeZone timeZone) {
        if (orderBundle != null) {
            orderBundle.setDepartureTimezone(timeZone);
        }
    }

    /**
     * Returns the map's own list for the current bundle, so changes made by the caller change the
     * map; in every other case a new empty list that is not stored.
     */
    public List<JaldaToOrder> getCurrentBundleItems() {
        if (bundlesMap.isEmpty()) {
            return new ArrayList<>();
        }
        if (orderBundle == null) {
            return new ArrayList<>();
        }
        List<JaldaToOrder> items = bundlesMap.get(orderBundle);
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    public void setHistoryItem(RenviLorItem item) {
        historyItem = item;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        if (orderBundle != null) {
            return orderBundle.getDepartureTimezone();
        }
        return null;
    }

    public void setPendingOrder(JaldaToOrder order) {
        pendingOrder = order;
    }

    public RenviLorItem getHistoryItem() {
        return historyItem;
    }

    public void setTransportOrder(JaldaToOrder order) {
        transportOrder = order;
    }

    public JaldaToOrder getPendingOrder() {
        return pendingOrder;
    }

    public void setOrderBundle(OrderBundle bundle) {
        orderBundle = bundle;
    }

    public List<JaldaToOrder> getBundleItems() {
        return bundleItems;
    }

    public void setItemSelectionActive(boolean active) {
        itemSelectionActive = active;
    }

    public JaldaToOrder getTransportOrder() {
        return transportOrder;
    }

    public void setSelectedWorkType(WorkType type) {
        selectedWorkType = type;
    }

    public void setWorkTypeConfirmed(boolean confirmed) {
        workTypeConfirmed = confirmed;
    }

    public OrderBundle getOrderBundle() {
        return orderBundle;
    }

    public List<RenviLorItem> getBundlesList() {
        return bundlesList;
    }

    public ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> getBundlesMap() {
        return bundlesMap;
    }

    /**
     * Acts only when the flag changes: turning it off clears the selected work type, turning it on
     * removes every destination address from the uncreated order, and repeating the same value
     * does nothing.
     */
    public void setDestinationsEnabled(boolean enabled) {
        if (destinationsEnabled != enabled) {
            destinationsEnabled = enabled;
            if (!enabled) {
                selectedWorkType = null;
            } else {
                OrderProvider.getInstance().getUncreatedOrder().removeAllDestinationAddress();
            }
        }
    }

    /**
     * Resolves the crew type through CrewTypeResolver; an unknown id adds nothing but still
     * refreshes transportItemsEmpty.
     */
    public void addTransportItem(int typeId) {
        if (carsForBundle != null) {
            List<TransportItem> items = carsForBundle.getTransportItems();
            CrewType type = getCrewType(typeId);
            if (type != null) {
                items.add(new TransportItem(type));
            }
            transportItemsEmpty = items.isEmpty();
        }
    }

    /**
     * Synchronous check that needs no token: the client must be allowed this mode and the crew
     * type cache must hold at least one non-special type.
     */
    public boolean isJaldaToAllowed() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return false;
        }
        return clientInfo.isCanUseJaldaTo()
                && CrewTypesCache.getInstance().hasNonSpecialTypes();
    }

    public Single<Boolean> checkAvailabilityAsync() {
        if (!AuthManager.getInstance().hasToken()) {
            return Single.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!clientInfo.isCanUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }
        String token = AuthManager.getInstance().getAccessToken();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        // The availability request runs on subscription with the token and key read above.
        return Single.fromCallable(() -> checkAvailability(token, vtmKey));
    }

    public void clearWorkType() {
        selectedWorkType = null;
    }

    /**
     * Cancels the bundle that orderBundleId names when the task runs, not when it is created.
     */
    public Completable createSubmitTask() {
        return Completable.fromAction(() -> removeOrder());
    }

    /**
     * After the access checks, loads the vehicles for a new bundle; doOnSuccess stores them and
     * may post them on eventBus, and the same object reaches the subscriber, possibly with its
     * items cleared.
     */
    public Single<CarsForOrderBundle> loadCarsForBundleAsync() {
        if (!AuthManager.getInstance().hasToken()) {
            return Single.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!clientInfo.isCanUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }
        String token = AuthManager.getInstance().getAccessToken();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        return Single.fromCallable(() -> loadCarsForOrder(token, vtmKey))
                .doOnSuccess(this::setCarsForBundle);
    }

    /**
     * Requires a loaded carsForBundle without invalid data; the uncreated order is captured now,
     * while carsForBundle is read again when the request runs.
     */
    public Single<CreateOrderBundleResponse> createOrderAsync() {
        if (!AuthManager.getInstance().hasToken()) {
            return Single.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!clientInfo.isCanUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }
        if (carsForBundle == null) {
            return Single.error(new IOException("parameter error"));
        }
        if (carsForBundle.isIncorrectData()) {
            // Example: an invalid-data message "m" yields the error text "attr error ^^^m^^^".
            return Single.error(new IOException(String.format("attr error ^^^%s^^^", carsForBundle.getIncorrectDataMsg())));
        }
        String token = AuthManager.getInstance().getAccessToken();
        final UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
        // After creation the order's addresses are bound to the response, and only then does
        // onBundleCreated update the state.
        return Single.fromCallable(() -> createOrderBundle(token, order))
                .flatMap(response -> saveAddresses(order, response))
                .map(this::onBundleCreated);
    }

    /**
     * One-shot form of the bundle-list poll; the merged bundlesMap itself is returned, not a copy.
     */
    public Single<Map<OrderBundle, List<JaldaToOrder>>> loadOrdersListAsync() {
        if (!AuthManager.getInstance().hasToken()) {
            return Single.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!clientInfo.isCanUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }
        String token = AuthManager.getInstance().getAccessToken();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        return Single.fromCallable(() -> loadOrdersList(token, vtmKey))
                .map(this::buildBundlesMap);
    }

    /**
     * Clears start and finish times on every non-null item of the loaded vehicle list; does
     * nothing while none is loaded.
     */
    public void clearTransportItemTimes() {
        if (carsForBundle != null) {
            for (TransportItem item : carsForBundle.getTransportItems()) {
                if (item != null) {
                    item.finishTime = null;
                    item.startTime = null;
                }
            }
        }
    }

    /**
     * Drops the history cache, the pending order, the history item and the bundle items;
     * bundlesMap and the current bundle stay as they are.
     */
    public void clearLists() {
        bundlesList = null;
        pendingOrder = null;
        historyItem = null;
        bundleItems = null;
    }

    private Boolean checkAvailability(String token, String vtmKey) throws IOException {
        return manager.checkAvailability(token, vtmKey);
    }

    /**
     * Reads the token and orderBundleId when the task runs, and any IOException becomes the
     * Completable's error.
     */
    private void removeOrder() throws IOException {
        manager.cancelBundle(AuthManager.getInstance().getAccessToken(), orderBundleId);
    }

    private CreateOrderBundleResponse createOrderBundle(String token, UncreatedOrder order) throws IOException {
        // Sends carsForBundle as it stands at the moment the callable runs.
        return manager.createOrderBundle(token, order, carsForBundle);
    }

    /**
     * Only a successful response with a positive id records the new bundle id and clears the
     * selection; any other response passes through unchanged.
     */
    private CreateOrderBundleResponse onBundleCreated(CreateOrderBundleResponse response) {
        if (response.isResultSuccess() && response.getOrderBundleId() > 0) {
            orderBundleId = response.getOrderBundleId();
            selectedWorkType = null;
            // resetSelection clears carsForBundle, so another createOrderAsync fails with
            // "parameter error" until the vehicles are loaded again.
            resetSelection();
        }
        return response;
    }

    private List<OrderBundle> loadOrdersList(String token, String vtmKey) throws IOException {
        return manager.loadOrderBundles(token, vtmKey);
    }

    private Map<OrderBundle, List<JaldaToOrder>> buildBundlesMap(List<OrderBundle> ids) {
        bundlesMap = CrewTypeResolver.mergeBundles(ids, bundlesMap);
        // The current bundle is looked up again by id in the merged map, so orderBundle points at
        // the object now held there.
        orderBundle = CrewTypeResolver.findBundle(orderBundleId, bundlesMap);
        return bundlesMap;
    }

    private List<RenviLorItem> loadHistory(String token, String vtmKey) throws IOException {
        return manager.loadHistory(getHistoryCount(), token, vtmKey);
    }

    private int getHistoryCount() {
        return historyCounter.getOrdersCount();
    }

    /**
     * Stores and returns the list so it can serve directly as a map step.
     */
    private List<RenviLorItem> setBundlesList(List<RenviLorItem> list) {
        bundlesList = list;
        return list;
    }

    private List<JaldaToOrder> loadOrderBundle(long id, String token, String vtmKey) throws IOException {
        return manager.loadBundleOrders(id, token, vtmKey);
    }

    private List<JaldaToOrder> applyBundleListById(long id, List<JaldaToOrder> orders) {
        bundlesMap = CrewTypeResolver.mergeOrders(orders, bundlesMap, id);
        transportOrder = CrewTypeResolver.findOrder(bundlesMap, orderBundle, transportOrder);
        return orders;
    }

    private List<OrderBundle> loadRenviLor(String token, String vtmKey, Long id) throws IOException {
        return manager.loadOrderBundles(token, vtmKey);
    }

    private List<JaldaToOrder> loadCrewOrders(String token, String vtmKey, Long id) throws IOException {
        return manager.loadBundleOrders(orderBundleId, token, vtmKey);
    }

    private List<JaldaToOrder> loadBundleItems(long id, String token, String vtmKey) throws IOException {
        return manager.loadBundleOrders(id, token, vtmKey);
    }

    /**
     * Same merge as applyBundleListById, keyed by the orderBundleId current when the tick's result
     * arrives.
     */
    private List<JaldaToOrder> applyBundleList(List<JaldaToOrder> orders) {
        bundlesMap = CrewTypeResolver.mergeOrders(orders, bundlesMap, orderBundleId);
        transportOrder = CrewTypeResolver.findOrder(bundlesMap, orderBundle, transportOrder);
        return orders;
    }

    private List<OrderBundle> updateBundles(List<OrderBundle> items) {
        bundlesMap = CrewTypeResolver.mergeBundles(items, bundlesMap);
        orderBundle = CrewTypeResolver.findBundle(orderBundleId, bundlesMap);
        // A new list of the map's keys, so later merges do not change the list a subscriber
        // already holds.
        return new ArrayList<>(bundlesMap.keySet());
    }

    /**
     * Clears the new-bundle selection: work type, vehicle list and its edit flags, and item
     * selection mode.
     */
    public void resetSelection() {
        selectedWorkType = null;
        transportItemsEmpty = false;
        transportListChanged = false;
        carsForBundle = null;
        itemSelectionActive = false;
    }

    private List<JaldaToOrder> setBundleItems(List<JaldaToOrder> items) {
        bundleItems = items;
        return items;
    }

    private void setCarsForBundle(CarsForOrderBundle bundle) {
        // The event is posted after carsForBundle is replaced, so a subscriber that reads
        // getCarsForBundle() during delivery sees the new value.
        carsForBundle = bundle;
        // Keep the bundle empty if the user has already removed every transport item
        if (transportItemsEmpty) {
            bundle.getTransportItems().clear();
        }
        // The bundle is posted only when CrewTypeResolver accepts it for the uncreated order and
        // selected work type; it is stored either way.
        if (isBundleValid(bundle)) {
            eventBus.onNext(bundle);
        }
    }

    private boolean isBundleValid(CarsForOrderBundle bundle) {
        return CrewTypeResolver.isBundleValid(bundle, OrderProvider.getInstance().getUncreatedOrder(), selectedWorkType);
    }

    /**
     * The Single returned by SavedAddressesProvider becomes the rest of the chain, so its result
     * or error is what createOrderAsync emits.
     */
    private static SingleSource<CreateOrderBundleResponse> saveAddresses(UncreatedOrder order, CreateOrderBundleResponse response) {
        return SavedAddressesProvider.getInstance().bindBundleResponse(order.getAddresses(), response);
    }

    private static List<WorkType> loadWorkTypes(String token, String vtmKey) throws IOException {
        return JaldaToLoader.loadWorkTypes(token, vtmKey);
    }

    private static CarsForOrderBundle loadCarsForOrder(String token, String vtmKey) throws IOException {
        return JaldaToLoader.loadCarsForOrder(token, vtmKey);
    }

    private CrewType getCrewType(int typeId) {
        return CrewTypeResolver.findCrewType(typeId);
    }

    /**
     * Clears the current bundle, order and work type and marks the mode disabled; bundlesMap,
     * carsForBundle and the caches stay.
     */
    public void resetState() {
        orderBundleId = 0;
        transportOrder = null;
        orderBundle = null;
        selectedWorkType = null;
        disabled = true;
        CrewTypeResolver.resetWorkTypes(workTypes);
    }

    public List<WorkType> filterWorkTypes(List<WorkType> types) {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // Filtering is skipped, returning the argument unchanged, when there is no client info, no
        // cached work types, an empty argument or an empty or missing filter.
        if (clientInfo != null && workTypes != null) {
            List<Integer> typeIds = clientInfo.getCrewOrderBundleTypeFilter();
            if (types != null && !types.isEmpty() && typeIds != null && !typeIds.isEmpty()) {
                List<WorkType> filtered = new ArrayList<>();
                // When filtering applies, the types are taken from the cached workTypes in their
                // cached order, not from the argument, which only decides whether filtering
                // happens; e.g. cache [1, 2, 3] and filter [3, 1] give [1, 3].
                for (WorkType type : workTypes) {
                    if (type != null && typeIds.contains(type.getId())) {
                        filtered.add(type);
                    }
                }
                types = filtered;
            }
        }
        return types;
    }

    /**
     * Like resetSelection but limited to the vehicle list and its two flags.
     */
    public void resetCarsForBundle() {
        carsForBundle = null;
        transportItemsEmpty = false;
        transportListChanged = false;
    }

    /**
     * Set when the user edits the list of vehicles; an edited list left empty is not loaded again.
     */
    public void setTransportListChanged(boolean changed) {
        transportListChanged = changed;
    }

    /**
     * Reports the flag set by setTransportListChanged.
     */
    public boolean isTransportCheckRequired() {
        return transportListChanged;
    }

    /**
     * With true the cached work types are dropped, so the next load asks the server again.
     */
    public void setNeedsReload(boolean needsReload) {
        if (needsReload) {
            workTypes = null;
        }
    }

    /**
     * Returns the cached work types when they hold items, otherwise loads them after the access
     * checks and caches the result.
     */
    public Single<List<WorkType>> loadWorkTypesAsync() {
        if (!AuthManager.getInstance().hasToken()) {
            return Single.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!clientInfo.isCanUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }
        if (workTypes != null && !workTypes.isEmpty()) {
            return Single.just(workTypes);
        }
        String token = AuthManager.getInstance().getAccessToken();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        return Single.fromCallable(() -> loadWorkTypes(token, vtmKey))
                .map(this::setWorkTypes);
    }

    /**
     * Stores and returns the loaded list for use as a map step; an empty result is stored but
     * still triggers a reload next time.
     */
    private List<WorkType> setWorkTypes(List<WorkType> list) {
        workTypes = list;
        return workTypes;
    }

    // Names the main screen and the order list call the special transport mode and the bundles by.

    public boolean isActive() {
        return areDestinationsEnabled();
    }

    public boolean isEnabled() {
        return areDestinationsEnabled();
    }

    public boolean isJaldaToSelected() {
        return areDestinationsEnabled();
    }

    public boolean isOrderCreating() {
        return areDestinationsEnabled();
    }

    public boolean isRequestPending() {
        return areDestinationsEnabled();
    }

    /**
     * True whenever at least one bundle is in bundlesMap.
     */
    public boolean isBadgeAlwaysShown() {
        return getBundlesCount() > 0;
    }

    /**
     * Same access checks, request and merge as loadOrdersListAsync.
     */
    public Single<Map<OrderBundle, List<JaldaToOrder>>> loadBonuses() {
        return loadOrdersListAsync();
    }

    /**
     * Asks the server to connect the user with the driver of the current order of the bundle.
     */
    public Completable requestDriverCall() {
        // The order is captured now, so a later re-resolution of transportOrder does not change
        // which order the call targets; the request itself runs on subscription.
        JaldaToOrder order = transportOrder;
        if (order == null) {
            return Completable.error(new IOException("no current order"));
        }
        return Completable.fromAction(() -> new OrderManager().connectToDriver(order.getId()));
    }
}
