/*
 * Keeps one shared copy of the loaded order history and the order that is open, and caches
 * per-order details, crew info and feedback photos so an order can be shown again without
 * refetching. loadOrdersHistory fetches the list and reattaches any details that storeDetails
 * kept, while loadOrderState followed by updateItemFromState fills one item from the server. The
 * remaining methods copy a past order into the order being built: its addresses, departure
 * details, payment choice, bonus flag, crew type, client info and requirements go into
 * OrderProvider, PaymentController, CrewTypesCache, ClientInfoManager and RequirementsRepository.
 * Every caller of getInstance shares the fields and maps, and the Rx methods run their bodies only
 * when subscribed.
 */
package ru.zenrenix.taxophone.provider.orders_history_provider.internal;

import android.graphics.Bitmap;
import android.text.TextUtils;

import app.logging.Logger2;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrderDetails;

import app.map.model.AddressFocus;

import app.order.OrderProvider;

import app.orders.AppSettings;

import app.format.NumberUtils;

import app.orders2.PaymentController;

import requirements.RequirementsRepository;

import app.tracking.CrewTypesCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

import clientinfo.ClientInfoManager;

public class OrdersHistoryMapper {

    /**
     * Created lazily on the first getInstance call and never replaced afterwards.
     */
    private static OrdersHistoryMapper instance;

    /** Days of history that one load asks for. */
    private static final int HISTORY_DAYS = 30;

    /**
     * The order the user has opened; only setCurrentItem and release change it.
     */
    private OrdersHistoryItem currentItem;
    /**
     * Replaced as a whole by loadOrdersHistory, setHistoryItems and release; getHistoryItems hands
     * out this same list object.
     */
    private List<OrdersHistoryItem> historyItems = new ArrayList<>();
    /**
     * Details keyed by order id, filled only by storeDetails; release leaves it intact, and only
     * invalidate and clearCache remove entries.
     */
    private final Map<Long, OrderDetails> detailsCache = new HashMap<>();
    /**
     * Crew info keyed by the crewKey string, so the same crew with another driver gets its own
     * entry.
     */
    private final Map<String, CrewInfo> crewCache = new HashMap<>();

    /**
     * Synchronized on the class so that concurrent first calls still create a single instance.
     */
    public static synchronized OrdersHistoryMapper getInstance() {
        if (instance == null) {
            instance = new OrdersHistoryMapper();
        }
        return instance;
    }

    public OrdersHistoryItem getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(OrdersHistoryItem item) {
        currentItem = item;
    }

    public List<OrdersHistoryItem> getHistoryItems() {
        return historyItems;
    }

    public void setHistoryItems(List<OrdersHistoryItem> items) {
        historyItems = items;
    }

    /**
     * Loads the history from the server and keeps it; an order whose details were stored before
     * gets them back, so it opens without another state request.
     */
    public Single<List<OrdersHistoryItem>> loadOrdersHistory() {
        // Nothing is fetched until subscription, and each subscription runs a fresh load; an
        // exception from the loader reaches the subscriber as an error.
        return Single.fromCallable(() -> {
            List<OrdersHistoryItem> items = OrdersHistoryLoader.loadOrders(null, false, null, HISTORY_DAYS);
            // Items whose id has stored details get them back and are marked loaded; the others
            // stay as the loader built them.
            for (OrdersHistoryItem item : items) {
                OrderDetails details = detailsCache.get(item.getOrderId());
                if (details != null) {
                    item.setHistoryItemDetails(details);
                    item.setDetailsLoaded(true);
                }
            }
            // The list is swapped only after a load succeeds, so a failed load keeps the previous
            // list.
            historyItems = items;
            return items;
        });
    }

    public Completable syncOrdersHistory() {
        // Runs the same load, so historyItems is still replaced; only the emitted list is dropped.
        return loadOrdersHistory().ignoreElement();
    }

    public Completable deleteOrder(OrdersHistoryItem item) {
        // The server call happens on subscription, with the order id passed as a decimal string.
        return Completable.fromAction(() -> OrdersHistoryLoader.deleteOrder(String.valueOf(item.getOrderId()), item));
    }

    /** The order's state from the server; with no item, an empty state (order id 0). */
    public Single<OrderForStateResponse> loadOrderState(OrdersHistoryItem item) {
        // No network request is made for a null item.
        if (item == null) {
            return Single.just(new OrderForStateResponse());
        }
        return OrderProvider.getInstance().fetchOrderState(item.getOrderId());
    }

    /** Takes the item's details and track from its loaded state. */
    public Single<OrderForStateResponse> updateItemFromState(OrderForStateResponse state, OrdersHistoryItem item) {
        return Single.fromCallable(() -> {
            // New details replace whatever the item held before, but they reach detailsCache only
            // if storeDetails is called afterwards.
            item.setHistoryItemDetails(new OrderDetails(state));
            // A null route keeps the item's previous track; the array is copied into an ArrayList,
            // so the track stays a separate list that can be changed.
            if (state.getRoute() != null) {
                item.setOrderTrack(new ArrayList<>(Arrays.asList(state.getRoute())));
            }
            item.setDetailsLoaded(true);
            return state;
        });
    }

    /**
     * Does nothing when the item has no details; a second call for the same order id overwrites
     * the earlier entry.
     */
    public void storeDetails(OrdersHistoryItem item) {
        if (item.getHistoryItemDetails() != null) {
            detailsCache.put(item.getOrderId(), item.getHistoryItemDetails());
        }
    }

    /**
     * After removal, the next loadOrdersHistory no longer restores details for this order.
     */
    public void invalidate(OrdersHistoryItem item) {
        detailsCache.remove(item.getOrderId());
    }

    /**
     * Deferred form of invalidate that emits true once the entry is removed.
     */
    public Single<Boolean> resetCached(OrdersHistoryItem item) {
        return Single.fromCallable(() -> {
            invalidate(item);
            return true;
        });
    }

    /**
     * For crew 12 with driver 7 the key is "12_7".
     */
    private static String crewKey(int crewId, int driverId) {
        return crewId + "_" + driverId;
    }

    /**
     * Returns null when nothing was saved for this crew and driver pair.
     */
    public CrewInfo getCrewInfo(int crewId, int driverId) {
        return crewCache.get(crewKey(crewId, driverId));
    }

    /**
     * A null crew is ignored, and a later save for the same pair replaces the earlier one.
     */
    public void saveCrewInfo(CrewInfo crew) {
        if (crew != null) {
            crewCache.put(crewKey(crew.getId(), crew.getDriverId()), crew);
        }
    }

    /** The crew as the state gives it, with the photos already loaded for the same crew and driver. */
    public CrewInfo mergeCrewInfo(CrewInfo crew) {
        // Changes and returns the object passed in: photos already in that object are kept, and
        // cached ones fill only the null fields. crew must not be null, and the merged result is
        // not written back to the cache.
        CrewInfo cached = getCrewInfo(crew.getId(), crew.getDriverId());
        if (cached != null) {
            if (crew.getCarPhoto() == null) {
                crew.setCarPhoto(cached.getCarPhoto());
            }
            if (crew.getDriverPhoto() == null) {
                crew.setDriverPhoto(cached.getDriverPhoto());
            }
        }
        return crew;
    }

    /** Whether the cached crew already has both photos. */
    public boolean hasCrewDetails(CrewInfo crew) {
        // Looks only at the cached copy, so photos held by the crew passed in do not count.
        CrewInfo cached = crew != null ? getCrewInfo(crew.getId(), crew.getDriverId()) : null;
        return cached != null && cached.getCarPhoto() != null && cached.getDriverPhoto() != null;
    }

    /**
     * Overload of the item-based invalidate that drops a crew entry; a null crew does nothing.
     */
    public void invalidate(CrewInfo crew) {
        if (crew != null) {
            crewCache.remove(crewKey(crew.getId(), crew.getDriverId()));
        }
    }

    /**
     * Deferred form of the crew invalidate that emits true.
     */
    public Single<Boolean> resetCached(CrewInfo crew) {
        return Single.fromCallable(() -> {
            invalidate(crew);
            return true;
        });
    }

    /**
     * The name depends only on order id and photo number; order 1050, photo 2 gives
     * order_photos/1050_2.jpg under the app cache dir. That is how getCachedPhotoPath finds what
     * savePhoto wrote, and saving the same number again overwrites the file.
     */
    private static File photoFile(OrdersHistoryItem item, int photoNumber) {
        File dir = new File(TaxophoneApplication.instance().getCacheDir(), "order_photos");
        return new File(dir, item.getOrderId() + "_" + photoNumber + ".jpg");
    }

    public String getCachedPhotoPath(OrdersHistoryItem item, int photoNumber) {
        File file = photoFile(item, photoNumber);
        // Null means the photo has not been saved yet, or clearCache removed it.
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /** Saves a feedback photo of the order in the cache folder; null when it can't be written. */
    public String savePhoto(Bitmap photo, OrdersHistoryItem item, int photoNumber) {
        File file = photoFile(item, photoNumber);
        File dir = file.getParentFile();
        // The folder is created on the first save; null is returned only when it is missing and
        // cannot be created.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return null;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90 on the 0–100 scale, written to the stream that try-with-resources
            // closes afterwards.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Logger2.getInstance().logException(e);
            return null;
        }
    }

    /** Drops the stored details, crews and saved photos. */
    public void clearCache() {
        detailsCache.clear();
        crewCache.clear();
        // listFiles gives null when the folder does not exist yet, so that case is skipped. The
        // opened item and the list are not touched here; release handles those.
        File[] files = new File(TaxophoneApplication.instance().getCacheDir(), "order_photos").listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Forgets the opened order and the loaded list. */
    public void release() {
        // The detail, crew and photo caches stay, so a later load can reattach details.
        currentItem = null;
        historyItems = new ArrayList<>();
    }

    /**
     * Picks the crew type for the past order's crew group from the filtered cache. With no group,
     * no list or an empty list it returns a FakeCrewType placeholder. With no match it falls back
     * to the first type in the list.
     */
    private CrewType findCrewType(OrdersHistoryItem selectedOrder) {
        CrewType orderCrewType = new FakeCrewType();
        
        CrewType crewGroup = selectedOrder.getCrewGroup();
        if (crewGroup == null) {
            return orderCrewType;
        }

        int selectedOrderCrewGroupID = crewGroup.getCrewTypeId();

        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // Without client info the group filter is treated as off and the filter list as empty.
        final boolean useCrewGroupsFilter = (clientInfo != null && clientInfo.isUseCrewGroupsFilter());
        final List<Integer> crewGroupsFilter = clientInfo != null ? clientInfo.getCrewGroupsFilter() : new ArrayList<>();

        ListCrewTypes listCrewTypes = CrewTypesCache.getInstance().getFilteredCrewTypes();

        if (listCrewTypes == null) {
            return orderCrewType;
        }

        List<CrewType> crewTypes = Collections.unmodifiableList(listCrewTypes.getCrewTypes());

        if (crewTypes.isEmpty()) {
            return orderCrewType;
        }

        // With the filter off, the first type with the matching id wins and the loop stops. With
        // the filter on, a match counts only when the group id is in the filter, and the loop runs
        // on, so the last such match wins.
        for (CrewType crewType : crewTypes) {
            if (crewType.getCrewTypeId().equals(selectedOrderCrewGroupID)) {
                if (!useCrewGroupsFilter) {
                    orderCrewType = crewType;
                    break;
                }
                else {
                    if (crewGroupsFilter != null && crewGroupsFilter.contains(selectedOrderCrewGroupID)) {
                        orderCrewType = crewType;
                    }
                }
            }
        }

        // A group id that is filtered out or not in the list ends up here; for example group 5
        // against types [3, 4] selects type 3.
        if (orderCrewType instanceof FakeCrewType && !crewTypes.isEmpty()) {
            orderCrewType = crewTypes.get(0);
        }

        return orderCrewType;
    }

    public boolean isOrderNotActive() {
        // Reads only whether CrewTypesCache holds valid crew types; true means it has none.
        return !CrewTypesCache.getInstance().hasValidCrewTypes();
    }

    public boolean isCrewTypeUnavailable() {
        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        // True when every cached type is hidden or the selection is still the FakeCrewType
        // placeholder.
        return CrewTypesCache.getInstance().hasOnlyHiddenTypes() || (selectedCrewType instanceof FakeCrewType);
    }

    /**
     * Returns one of two AppSettings flags depending on OrderProvider.isNoCardFlag. In
     * fillAddressesFromHistory, true lets stops and destinations through even without coordinates,
     * and false keeps only addresses with coordinates.
     */
    public boolean isAddressCoordinatesRequired() {
        if (OrderProvider.getInstance().isNoCardFlag()) {
            return AppSettings.isAllowUnrecognizedRequiredAddresses();
        }
        else {
            return AppSettings.isAllowUnrecognizedOptionalAddresses();
        }
    }

    public boolean isCoordinatesRequired() {
        // The same rule for the new departure, always using the required-addresses flag.
        return AppSettings.isAllowUnrecognizedRequiredAddresses();
    }

    /**
     * Puts the past order's requirement values onto copies of the local requirements with the same
     * id. Copies come first, in local order, and then each local requirement for which
     * result.contains is false is added unchanged. If either list is null or empty, the local list
     * itself is returned as it is.
     */
    public List mergeRequirementStates(List<Requirement> localRequirements, List<RequirementState> orderRequirementStates) {
        List<Requirement> result;

        if (localRequirements == null || localRequirements.isEmpty() || orderRequirementStates == null || orderRequirementStates.isEmpty()) {
            return localRequirements;
        }

        result = new ArrayList<>(localRequirements.size());

        for (Requirement localRequirement : localRequirements) {
            for (RequirementState orderRequirementState : orderRequirementStates) {
                // Null entries on either side and acceleration requirements never match, so
                // acceleration requirements only come back through the final pass.
                if (localRequirement == null || orderRequirementState == null || localRequirement.isAcceleration()){
                    continue;
                }

                if (localRequirement.getRequirementId() == orderRequirementState.getId()) {
                    // Edits a copy, so the objects in localRequirements keep their values.
                    Requirement requirement = new Requirement(localRequirement);
                    Requirement.Value value = requirement.getValue();

                    // With no value, nothing is added for this pair.
                    if (value == null) {
                        continue;
                    }

                    switch (value.getValueType()) {
                        case BOOL:{
                            // A null boolean in the state leaves the copy's current value as it
                            // was.
                            if (orderRequirementState.getBooleanValue() != null) {
                                value.setCurrentValue(orderRequirementState.getBooleanValue());
                            }
                            break;
                        }
                        case NUM: {
                            if (orderRequirementState.getNumberValue() == null) break;

                            double min = value.getTypeNumMinValue();
                            double max = value.getTypeNumMaxValue();

                            // Decimal values are measured by their fraction digits, and any extra
                            // digits are rounded off. With a limit of 1 digit, 2.75 has 2 digits
                            // and goes through NumberUtils.roundTo(2.75, 1).
                            if (value.isDecimalValue()) {
                                int length = NumberUtils.getFractionLength(orderRequirementState.getNumberValue().floatValue());

                                double orderValue = length > value.getTypeNumFracLen() ?
                                        NumberUtils.roundTo(orderRequirementState.getNumberValue(), value.getTypeNumFracLen()) : orderRequirementState.getNumberValue();
                                // The value is applied only when it differs and lies within
                                // min..max inclusive; with range 0..5, 7.0 is rejected and the
                                // current value stays.
                                if (value.getDecimalValue() != orderValue) {
                                    if (orderValue <= max && orderValue >= min) {
                                        value.setCurrentValue(orderValue);
                                    }
                                }
                            }
                            else {
                                // longValue drops the fraction, so 3.9 is compared and stored as
                                // 3.
                                long orderValue = orderRequirementState.getNumberValue().longValue();

                                if (value.getNumberValue() != orderValue) {
                                    if (orderValue <= max && orderValue >= min) {
                                        value.setCurrentValue(orderValue);
                                    }
                                }
                            }

                            break;
                        }
                        case NUM_LIST: {
                            if (orderRequirementState.getNumberValue() == null) break;

                            double orderValue = orderRequirementState.getNumberValue() != null ? orderRequirementState.getNumberValue() : 0;

                            List<Double> listValues = value.getTypeNumListValues();

                            if (listValues != null && !listValues.isEmpty()) {
                                for (Double item : listValues) {
                                    // The value is applied only if it exactly equals one of the
                                    // allowed values; with [1.0, 2.5], 2.5 is applied and 2.6
                                    // changes nothing.
                                    if (item != null && item == orderValue) {
                                        value.setCurrentValue(orderValue);
                                    }
                                }
                            }

                            break;
                        }
                        case STR: {
                            if (orderRequirementState.getStringValue() == null) break;

                            String orderValue = orderRequirementState.getStringValue();
                            // The string is copied only when it differs from the current string.
                            if (!orderValue.equals(value.getStringValue())) {
                                value.setCurrentValue(orderValue);
                            }

                            break;
                        }
                        case ENUM: {
                            if (orderRequirementState.getNumberValue() == null) break;

                            // The state's number serves as an index into the allowed strings: 2
                            // with ["a", "b", "c"] selects "c", and an index past the end changes
                            // nothing.
                            int orderValue = orderRequirementState.getNumberValue() != null ? orderRequirementState.getNumberValue().intValue(): 0;

                            List<String> typeStrValues = value.getTypeStrListValues();

                            if (typeStrValues != null && typeStrValues.size() > orderValue) {
                                value.setCurrentValue(typeStrValues.get(orderValue));
                            }
                            break;
                        }
                    }

                    // The copy is added even when no field changed, for example when the state
                    // held a null value.
                    result.add(requirement);
                }
            }
        }

        // Local requirements that got no copy are added with their own values.
        for (Requirement localRequirement : localRequirements) {
            if (!result.contains(localRequirement)) {
                result.add(localRequirement);
            }
        }

        return result;
    }

    /**
     * Returns null for a null item or client id 0. A non-null item must already have details,
     * since getHistoryItemDetails is read without a check.
     */
    public ClientInfo findClientInfo(OrdersHistoryItem ordersHistoryItem) {
        ClientInfo clientInfo = null;

        if (ordersHistoryItem != null) {
            int clientId = ordersHistoryItem.getHistoryItemDetails().getClientId();

            if (clientId != 0) {
                clientInfo = ClientInfoManager.getInstance().getClientInfoById(clientId);
            }
        }

        return clientInfo;
    }

    /**
     * Rebuilds a logged address as an editable one and splits the details part of its tm address
     * into entrance, apartment and comment. If any part parses, or the details are empty, the
     * parsed parts are set. If the details exist but nothing parses, the whole text becomes the
     * comment, but only when the entrance or apartment field is enabled.
     */
    public AddressBeforeCreating toAddressBeforeCreating(AddressAfterCreating addressFromLog) {
        if (addressFromLog == null) return null;

        OrderProvider appSession = OrderProvider.getInstance();
        String entrance, room, comment;

        AddressBeforeCreating result = new AddressBeforeCreating(addressFromLog);
        String detailsString = result.unParsedEntrance(addressFromLog.getTmAddress());

        entrance = AddressBeforeCreating.parseEntrance(detailsString);
        room = AddressBeforeCreating.parseApartment(detailsString);
        comment = AddressBeforeCreating.parseComment(detailsString);

        if (entrance != null && !entrance.isEmpty() ||
                room != null && !room.isEmpty() ||
                comment != null && !comment.isEmpty() ||
                detailsString == null || detailsString.isEmpty()) {
            if (entrance != null && !entrance.isEmpty() ||
                    room != null && !room.isEmpty() ||
                    comment != null && !comment.isEmpty()) {
                // An entrance or apartment that NumberUtils.parseInt turns into -1 is skipped, as
                // is any whose field is disabled; a non-empty comment is always set.
                if (NumberUtils.parseInt(entrance) != -1 && AppSettings.isEntranceFieldEnabled()) {
                    result.setEntranceNumber(entrance);
                }

                if (NumberUtils.parseInt(room) != -1 && appSession.isApartmentFieldEnabled()) {
                    result.setApartmentNumber(room);
                }

                if (comment != null && !comment.isEmpty()) {
                    result.setComment(comment);
                }
            }
        }
        else {
            if (AppSettings.isEntranceFieldEnabled() || appSession.isApartmentFieldEnabled()) {
                result.setComment(detailsString);
            }
        }

        return result;
    }

    public String getCrewGroupName(int crewGroup) {
        // Looks up the name of the given crew group in the names held by CrewTypesCache and casts
        // it to String.
        return (String) CrewTypesCache.getInstance().getCrewTypeNames().get(crewGroup);
    }

    /**
     * Strips every bracket and splits on commas with limit -1 so that trailing empty parts stay.
     * "[3,12,]" gives ["3", "12", ""], three parts; null or empty input gives null.
     */
    public String[] splitAddressParts(String part) {
        if (part == null || part.isEmpty()) {
            return null;
        }

        part = part.replaceAll("\\[", "");
        part = part.replaceAll("]", "");

        return part.split(",", -1);
    }

    /**
     * Rebuilds the order's address list from a past order. With reversedOrder true the trip keeps
     * its direction: departure, then stops in order, then arrival. With false it runs backwards:
     * the past arrival becomes the departure, stops come in reverse, and the past departure
     * becomes the destination.
     */
    public void fillAddressesFromHistory(OrdersHistoryItem addressesFromHistory, boolean reversedOrder) {
        if (addressesFromHistory == null) {
            return;
        }

        OrderProvider appSession = OrderProvider.getInstance();
        UncreatedOrder uncreatedOrder = appSession.getUncreatedOrder();
        // The order's own list is cleared in place and handed back through setAddresses at the
        // end.
        List<AddressBeforeCreating> regularIntermediatePoints = uncreatedOrder.getAddresses(); // result

        if (regularIntermediatePoints == null) {
            regularIntermediatePoints = new ArrayList<>();
        } else {
            regularIntermediatePoints.clear();
        }

        if (reversedOrder) {
            OrderProvider.getInstance().setPreliminaryInfo(null);

            AddressBeforeCreating destinationPoint;

            AddressAfterCreating departurePoint = addressesFromHistory.getDepartureAddress();

            if (departurePoint != null && !TextUtils.isEmpty(departurePoint.getTitle())) {
                // Reduces to "flag set, or address has coordinates". The departure goes through
                // toAddressBeforeCreating so its entrance, apartment and comment are parsed, while
                // stops and the destination use the plain constructor.
                if (isCoordinatesRequired() || (!isCoordinatesRequired() && departurePoint.withCoordinates())) {
                    AddressBeforeCreating departureAddress = toAddressBeforeCreating(departurePoint);
                    appSession.setDepartureAddress(departureAddress);
                    SavedAddressesProvider.getInstance().setHolder(AddressFocus.DEPARTURE);
                }
            }

            // getStopsAddress is used without a null check in both directions.
            List<AddressAfterCreating> regularDestinationPoints = addressesFromHistory.getStopsAddress();

            // When stops cannot be added, all past stops are dropped.
            if (OrderProvider.getInstance().canAddStops()) {
                if (!regularDestinationPoints.isEmpty()) {
                    for (AddressAfterCreating item : regularDestinationPoints) {
                        if (item != null && !TextUtils.isEmpty(item.getTitle())) {
                            if (isAddressCoordinatesRequired() || (!isAddressCoordinatesRequired() && item.withCoordinates())) {
                                // Intermediate points
                                regularIntermediatePoints.add(new AddressBeforeCreating(item));
                            }
                        }
                    }
                }
            }

            AddressAfterCreating arrivalPoint = addressesFromHistory.getArrivalAddress();

            // Nothing goes at the end when destinations are disabled.
            // removeAutoDetectArrivalAddress changes the past order's address object itself.
            if (OrderProvider.getInstance().isDestinationEnabled() && arrivalPoint != null && !TextUtils.isEmpty(arrivalPoint.getTitle())) {
                if (isAddressCoordinatesRequired() || (!isAddressCoordinatesRequired() && arrivalPoint.withCoordinates())) {
                    arrivalPoint.removeAutoDetectArrivalAddress();
                    destinationPoint = new AddressBeforeCreating(arrivalPoint);

                    // With no stops the arrival goes into the destination field; with stops [s1,
                    // s2] the list becomes [s1, s2, arrival].
                    if (regularIntermediatePoints.isEmpty()) {
                        uncreatedOrder.setDestinationAddress(destinationPoint);
                    }
                    else {
                        regularIntermediatePoints.add(destinationPoint);
                    }
                }
            }
        }
        else {
            OrderProvider.getInstance().setPreliminaryInfo(null);

            AddressBeforeCreating destinationPoint;

            AddressAfterCreating arrivalAddress = addressesFromHistory.getArrivalAddress();

            if (arrivalAddress != null && !TextUtils.isEmpty(arrivalAddress.getTitle())) {
                if (isCoordinatesRequired() || (!isCoordinatesRequired() && arrivalAddress.withCoordinates())) {
                    // The past arrival becomes the new departure.
                    arrivalAddress.removeAutoDetectArrivalAddress();
                    AddressBeforeCreating departureAddress = toAddressBeforeCreating(arrivalAddress);
                    appSession.setDepartureAddress(departureAddress);
                    SavedAddressesProvider.getInstance().setHolder(AddressFocus.DEPARTURE);
                }
            }

            // Copied so that reversing does not reorder the past order's own stop list.
            List<AddressAfterCreating> reversedIntermediatePoints = new ArrayList<>(addressesFromHistory.getStopsAddress());

            if (OrderProvider.getInstance().canAddStops()) {
                if (!reversedIntermediatePoints.isEmpty()) {
                    // Stops [A, B, C] are added as C, B, A.
                    Collections.reverse(reversedIntermediatePoints);
                    for (AddressAfterCreating item : reversedIntermediatePoints) {
                        if (item != null && !TextUtils.isEmpty(item.getTitle())) {
                            if (isAddressCoordinatesRequired() || (!isAddressCoordinatesRequired() && item.withCoordinates())) {
                                regularIntermediatePoints.add(new AddressBeforeCreating(item));
                            }
                        }
                    }
                }
            }

            AddressAfterCreating departurePoint = addressesFromHistory.getDepartureAddress();

            if (OrderProvider.getInstance().isDestinationEnabled()) {
                if (departurePoint != null && !TextUtils.isEmpty(departurePoint.getTitle())) {
                    // In this direction the past departure needs coordinates whatever the flags
                    // say.
                    if (departurePoint.withCoordinates()) {
                        if (isAddressCoordinatesRequired() || (!isAddressCoordinatesRequired() && departurePoint.withCoordinates())) {
                            destinationPoint = new AddressBeforeCreating(departurePoint);
                            // The entrance is cleared because this address now ends the trip.
                            destinationPoint.setEntranceNumber(null);

                            if (regularIntermediatePoints.isEmpty()) {
                                uncreatedOrder.setDestinationAddress(destinationPoint);
                            }
                            else {
                                regularIntermediatePoints.add(destinationPoint);
                            }
                        }
                    }
                }
            }
        }

        uncreatedOrder.setAddresses(regularIntermediatePoints);
        // Runs after the new list is stored on the order.
        OrderProvider.getInstance().clearAddressesBackup();
    }

    /**
     * Turns bonus use on only when the past order spent bonuses and card payment is allowed now.
     * The bonus sum is reset to 0 either way, and nothing changes when the past order has no
     * payment options.
     */
    public void applyBonusOptions(OrdersHistoryItem selectedOrder) {
        PaymentController paymentController = PaymentController.getInstance();

        PaymentOptions paymentOptions = paymentController.getPaymentOptions();

        if (selectedOrder.getPaymentOptions() != null) {
            boolean isUseBonus = selectedOrder.getPaymentOptions().getBonusSum() > 0;

            boolean isCardPaymentAllowed = paymentController.isCardPaymentAllowed();

            if (isUseBonus && isCardPaymentAllowed) {
                paymentOptions.setUseBonus(true);
            } else {
                paymentOptions.setUseBonus(false);
            }

            paymentOptions.setBonusSum(0);
        }
    }

    public void restoreClientInfo(OrdersHistoryItem selectedOrder) {
        // Passes the item to findClientInfo, which reads its details, so details must be loaded
        // for a non-null item.
        final ClientInfo clientInfo = findClientInfo(selectedOrder);

        if (clientInfo != null) {
            // Only a client found by id is applied; otherwise the current client info stays.
            ClientInfoManager.getInstance().updateClientInfo(clientInfo);
        }
    }

    public void restoreCrewType(OrdersHistoryItem selectedOrder) {
        // The FakeCrewType placeholder may be selected too, when findCrewType finds nothing.
        CrewType selectedOrderCrewType = findCrewType(selectedOrder);
        CrewTypesCache.getInstance().selectCrewType(selectedOrderCrewType);
    }

    /**
     * Reads the text after the first "*" in the past departure title and splits it into entrance,
     * apartment and notes. "Main 5*[2,14,call]" gives "2", "14", "call". Titles without "*" or
     * without exactly three parts change nothing.
     */
    public void restoreDepartureDetails(OrdersHistoryItem orderHistoryItem) {
        if (orderHistoryItem == null) {
            return;
        }

        OrderProvider appSession = OrderProvider.getInstance();
        UncreatedOrder uncreatedOrder = appSession.getUncreatedOrder();

        AddressAfterCreating departure = orderHistoryItem.getDepartureAddress();

        if (departure != null && departure.isNotEmptyAddress()) {
            String addressString = departure.getTitle();

            if (addressString != null && !addressString.isEmpty() && addressString.contains("*")) {
                int index = addressString.indexOf("*");
                String entrances = addressString.substring(index + 1);
                String[] stringParts = splitAddressParts(entrances);

                if (stringParts != null && stringParts.length == 3) {
                    String entrance = stringParts[0];
                    String apartment = stringParts[1];
                    String notes = stringParts[2];

                    AddressBeforeCreating addressBeforeCreating = uncreatedOrder.getDepartureAddress();
                    if (addressBeforeCreating != null) {
                        // Entrance and apartment are set only when NumberUtils.isNumber accepts
                        // them and their field is enabled.
                        if (NumberUtils.isNumber(entrance) && AppSettings.isEntranceFieldEnabled()) {
                            addressBeforeCreating.setEntranceNumber(entrance);
                        }
                        if (NumberUtils.isNumber(apartment) && appSession.isApartmentFieldEnabled()) {
                            addressBeforeCreating.setApartmentNumber(apartment);
                        }
                        // Notes are set only when non-empty and the entrance or apartment field is
                        // enabled.
                        if (notes != null && !notes.isEmpty() && (AppSettings.isEntranceFieldEnabled() || appSession.isApartmentFieldEnabled())) {
                            addressBeforeCreating.setComment(notes);
                        }
                    }

                    // Writes the edited departure back through OrderProvider; this runs whenever
                    // the split gave three parts.
                    appSession.setDepartureAddress(addressBeforeCreating);
                }
            }
        }
    }

    /**
     * Maps the past order's payment type to a choice in PaymentController's current options. The
     * type must be non-null, since it is compared and switched on directly.
     */
    public void applyPaymentOptions(OrdersHistoryItem orderHistoryItem) {
        if (orderHistoryItem == null) {
            return;
        }

        if (orderHistoryItem.getPaymentOptions() == null) {
            return;
        }

        PaymentController paymentController = PaymentController.getInstance();
        PaymentOptions selectedPaymentOptions = paymentController.getPaymentOptions();
        boolean isCashPaymentDenied = PaymentController.getInstance().isCashDeniedForOrder();
        String orderPaymentType = orderHistoryItem.getPaymentOptions().getPaymentType();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        boolean isCashlessPaymentDenied = PaymentController.getInstance().isCashlessDisabled();
        // Family-member orders choose among the account owner's cards, and others among all stored
        // cards.
        List<CardForStorage> cards = orderHistoryItem.isFamilyMemberOrder() && clientInfo != null
                ? PaymentController.getInstance().getCardsForOwner(clientInfo.getPaymentGateOwnerId())
                : PaymentController.getInstance().getCardsStorage();

        // Past cash becomes an empty type, which no case matches, when cashless is not disabled
        // and client info exists; the current choice then stays.
        if (orderPaymentType.equalsIgnoreCase("cash") && !isCashlessPaymentDenied && clientInfo != null) {
            orderPaymentType = "";
        }

        // For a family-member order, cashless turns into card when the account may not use
        // cashless and the owner has cards.
        if (orderHistoryItem.isFamilyMemberOrder()
                && clientInfo != null
                && orderPaymentType.equalsIgnoreCase("cashless")
                && !clientInfo.isFamilyAccountUseCashless()
                && !paymentController.getCardsForOwner(clientInfo.getPaymentGateOwnerId()).isEmpty()) {
            orderPaymentType = "card";
        }

        // For a family-member order, card turns into cashless when bank cards are not allowed or
        // the owner has none, and the account may use cashless.
        if (orderHistoryItem.isFamilyMemberOrder()
                && clientInfo != null
                && orderPaymentType.equalsIgnoreCase("card")
                && (!clientInfo.isFamilyAccountUseBankCard() || paymentController.getCardsForOwner(clientInfo.getPaymentGateOwnerId()).isEmpty())
                && clientInfo.isFamilyAccountUseCashless()) {
            orderPaymentType = "cashless";
        }

        // Types not listed below leave the current choice untouched.
        switch (orderPaymentType) {
            case "card":
                // A past isGooglePayUsed order is repeated only when payment is enabled and
                // hasSberPayCard is true; otherwise cash is chosen.
                if (orderHistoryItem.isGooglePayUsed()) {
                    if (paymentController.isPaymentEnabled()
                            && paymentController.hasSberPayCard()
                    ) {
                        selectedPaymentOptions.setUseGooglePay();
                        return;
                    }
                    selectedPaymentOptions.setUseCash();
                    return;
                }

                if (orderHistoryItem.isApplePayUsed()) {
                    selectedPaymentOptions.setUseCash();
                    return;
                }

                // When cash is denied, the card branch returns before choosing a card, so the
                // current choice stays.
                if (isCashPaymentDenied) {
                    return;
                }

                CardForStorage cardFromHistory = null;
                String historySelectedCardId = orderHistoryItem.getPaymentOptions().getSelectedCardId();
                // Looks for the card used before by id, then falls back to the first card; with no
                // cards at all, cash is chosen.
                for (CardForStorage card : cards) {
                    if (card.getCardId().equals(historySelectedCardId)) {
                        cardFromHistory = card;
                        break;
                    }
                }
                if (cardFromHistory == null) {
                    // Set the first card in the list
                    if (!cards.isEmpty()) {
                        cardFromHistory = cards.get(0);
                    }
                }

                if (cardFromHistory != null) {
                    selectedPaymentOptions.setUseCard(cardFromHistory.getCardId());
                    return;
                }

                selectedPaymentOptions.setUseCash();
                break;

            case "cash":
                // When cash is denied, the current choice stays.
                if (isCashPaymentDenied) {
                    return;
                }
                selectedPaymentOptions.setUseCash();
                break;

            case "cashless":
            case "cashless_n_cash":
                if (clientInfo != null) {
                    // With a cashless minimum limit, cashless needs a commission rate above 0;
                    // otherwise it is chosen whenever client info exists.
                    if ((clientInfo.useCashlessMinLimit() ? paymentController.getCommissionRate() > 0 : clientInfo != null)) {
                        selectedPaymentOptions.setUseCashless();
                        return;
                    }
                }
                selectedPaymentOptions.setUseCash();
                break;

            case "qr":
                // QR is set with no further check.
                selectedPaymentOptions.setUseQR();
                break;
        }
    }

    /**
     * Writes the past order's requirement values back for the crew type that findCrewType picks.
     * Nothing is stored when the repository has no requirements for that type or the past order
     * has no states.
     */
    public void restoreRequirements(OrdersHistoryItem orderHistoryItem) {
        List<RequirementState> requirementStates = orderHistoryItem.getRequirements();

        RequirementsRepository requirementsProvider = RequirementsRepository.getInstance();

        CrewType orderCrewType = findCrewType(orderHistoryItem);
        List<Requirement> localRequirements = requirementsProvider.getRequirementsCopy(orderCrewType);

        if (localRequirements != null && !localRequirements.isEmpty()) {
            if (requirementStates != null && !requirementStates.isEmpty()) {
                localRequirements = mergeRequirementStates(localRequirements, requirementStates);

                if (localRequirements != null) {
                    requirementsProvider.addRequirements(orderCrewType, localRequirements);
                }
            }
        }
    }
}
