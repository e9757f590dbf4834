/*
 * Keeps the app's order state in one process-wide object: the draft filled on screen, the shared
 * CreatedOrders list with its active order, and an UpdatedOrder copy of the active order that
 * edits and feedback are staged on. Public methods mostly read AppSettings flags, read or write
 * OrderStorage records keyed by order id and vtm key, or wrap blocking helper calls in RxJava
 * sources that run only on subscription. Polled states pass through updateActiveOrder, which
 * builds a fresh active order, carries client-side values over and rebuilds the UpdatedOrder.
 * Addresses and a timezone parked in static fields are moved into the next new draft.
 */
package app.order;

import io.reactivex.functions.Action;
import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.subjects.PublishSubject;
import org.reactivestreams.Publisher;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import analytics.AnalyticsManager;

import api.ApiErrorException;

import app.crews.CrewsManager;
import app.format.BearingCalculator;
import app.format.DateUtils2;
import app.format.DecimalFormats;
import app.format.LocatedAddress;
import app.format.NumberUtils;
import app.logging.Logger2;
import app.orders2.PaymentController;
import app.promotion.PromotionFacade;
import requirements.RequirementsRepository;
import app.tracking.CrewTypesCache;

import auth.AuthManager;

import clientinfo.ClientInfoManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;




import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.location.MapSettings;

import routes.RouteManager;
import startup.InitialDataLoader;

import app.orders.AppSettings;
import settings.OrderStorage;

import ordertime.TimeProvider;

import util.stats.ReferralInfo;

import tellato.VtmSelector;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.ui.agreement.AgreementActivity;
import java.io.File;
import android.graphics.Bitmap;
import ru.zenrenix.taxophone.provider.application_provider.models.ApiVersion;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.AuctionOrderChecker;
import ru.zenrenix.taxophone.provider.order_provider.internal.ChatManager;
import ru.zenrenix.taxophone.provider.order_provider.internal.ContactInfoReader;
import ru.zenrenix.taxophone.provider.order_provider.internal.ExistingOrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderChangeChecker;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderFeedbackApi;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderState;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateFetcher;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderSupport;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderTrackUtils;
import ru.zenrenix.taxophone.provider.order_provider.internal.PreliminaryCalculator;
import ru.zenrenix.taxophone.provider.order_provider.internal.SetCrewApi;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import ru.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.FinishOrderAnswer;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrderTemplate;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

/**
 * Apart from the one-time creation in getInstance, no member takes a lock. Fields are read and
 * written directly by whichever thread calls a method or runs one of the Rx callbacks built here.
 */
public class OrderProvider {

    /**
     * Read without a lock first in getInstance(). The field is volatile, so another thread never
     * sees it before the constructor's writes.
     */
    private static volatile OrderProvider instance;
    /**
     * Static, so it outlives both the instance and resetState. preserveAddresses stores the
     * draft's address list here. The constructor or resetState then hands it to the next new draft
     * and sets the field back to null, but only when the list is non-empty.
     */
    private static List pendingAddresses;
    /**
     * Parked by preserveTimezone. It is applied and cleared only together with a non-empty
     * pendingAddresses, so a timezone parked on its own stays here until addresses are parked too.
     */
    private static TaxophoneTimeZone pendingTimezone;
    private boolean isAuctionActive;
    private boolean isTripStarted;
    private UpdatedOrder updatedOrder;
    private OrderState orderDialogHolder;
    private boolean routeLoaded;
    /**
     * Counts consecutive state updates whose route didn't load; setRouteLoaded resets it to 0 on
     * success. hasRouteLoadFailures reports from 1 failure and isRecentlyRefused from 3, and both
     * do so only while routeLoaded is false.
     */
    private int failedAttempts;
    private boolean isFeedbackRequired;
    /**
     * Copies of the draft addresses made by saveAddressBackup, which appends to whatever is
     * already held. restoreAddresses and clearAddressesFromBackup consume the list and then clear
     * it.
     */
    protected List addressesBackup;
    /**
     * Fallback finish time for isFinishTimeEmpty, used when the active order carries no finish
     * time of its own.
     */
    private String finishTime;
    private AddressBeforeCreating arrivalAddressCache;
    private AddressBeforeCreating destinationAddressCache;
    /**
     * State of the last order passed to handleOrderState, null until one arrives. getOrderState,
     * canUserCancel, canCancelStrict, isOrderWaiting and isOrderNotFinished read this field rather
     * than the active order itself.
     */
    private String lastOrderState;
    private boolean isCrewSearching;
    private boolean orderRequested;
    private boolean needRefresh;
    private boolean pendingOrderFlag;
    /**
     * While null, getTrackString builds a default from server time. Once set, every getTrackString
     * call overwrites it with its clamped form.
     */
    private String trackString;
    private boolean isPreCostReady;
    private boolean isMultiOrderMode;
    private long lastUpdateTime;
    private boolean isCostFixed;
    /**
     * Rebuilt from empty by each validateAddresses call. It holds the labels of the addresses that
     * failed, with newlines between some of them.
     */
    private String addressErrorMessage = "";
    /**
     * Set by checkAddressCoordinates to a leading newline plus one line for each address without
     * coordinates.
     */
    private String addressWarningMessage = "";
    /**
     * -1 until a rating is set; resetState returns it to -1.
     */
    private int currentRating = -1;
    /**
     * Instances are final so subscribers keep the same stream across
     * resetState().
     */
    private final PublishSubject priceSubject = PublishSubject.create();
    /**
     * Handed together with priceSubject into UncreatedOrder.setPreliminaryInfo. saveAddressBackup
     * also emits on it directly once it has dropped the route.
     */
    private final PublishSubject preliminaryInfoSubject = PublishSubject.create();
    /**
     * Emits only when setUpdatedOrder moves the held UpdatedOrder from null to a value. Later
     * replacements are stored without an emission.
     */
    private final PublishSubject updatedOrderSubject = PublishSubject.create();
    /**
     * Only handed out through getRequirementsSubject; nothing in this class emits on it.
     */
    private final PublishSubject requirementsSubject = PublishSubject.create();
    /**
     * Holds the car photo subscriptions started by loadCarPhoto. clearDisposables disposes them
     * and leaves the container usable for new ones.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean isFinishingOrder = false;

    private UncreatedOrder uncreatedOrder;
    private CreatedOrders createdOrders;
    private OrderManager orderManager;
    private ChatManager chatManager;
    /**
     * Answers every auction question: isCrewTypeAllowed, isCostEditable, getCrewCost,
     * isCostRaiseAllowed, isAuctionEnabledFor and isAuctionCheckAvailable. Unlike the other
     * helpers, resetState does not replace it.
     */
    private AuctionOrderChecker crewTypeFilter;
    private ExistingOrderProvider existingOrderProvider;
    /**
     * Performs the crew assignment for setCrewAsync. resetState replaces it with a new instance.
     */
    private SetCrewApi orderRetriever;

    {
        // The instance initializer runs before the constructor body, so the draft and the helpers
        // already exist when the constructor moves parked addresses into the draft.
        this.uncreatedOrder = new UncreatedOrder();
        // A shared singleton list: orders set through it are seen by every holder of
        // CreatedOrders.getInstance(), not only by this object.
        this.createdOrders = CreatedOrders.getInstance();
        this.orderManager = new OrderManager();
        this.chatManager = new ChatManager();
        this.crewTypeFilter = new AuctionOrderChecker();
        this.existingOrderProvider = new ExistingOrderProvider();
        this.orderRetriever = new SetCrewApi();
    }

    /**
     * Private, so getInstance is the only way to get an instance. Moves any parked addresses into
     * the fresh draft and clears the static, so they are applied once. The parked timezone goes
     * along only when addresses were parked.
     */
    private OrderProvider() {
        List addresses = pendingAddresses;
        if (addresses != null && !addresses.isEmpty()) {
            uncreatedOrder.setAddresses(pendingAddresses);
            pendingAddresses = null;
            TaxophoneTimeZone zone = pendingTimezone;
            if (zone != null) {
                uncreatedOrder.setDepartureTimezone(zone);
                pendingTimezone = null;
            }
        }
    }

    /**
     * Keeps only the elements whose numeric "id" matches a requirement the repository knows, in
     * their original order. Example: [{"id":3},{"id":7}] with known ids 3 and 5 gives [{"id":3}].
     * Null elements and elements without "id" are dropped. A null or empty array, or a null
     * repository list, returns the input unchanged. Each element must be a JSON object with an
     * integer id, because Gson's getAsJsonObject and getAsInt throw otherwise.
     */
    private JsonArray filterRequirements(JsonArray array) {
        List requirements = RequirementsRepository.getInstance().getAllRequirements(Boolean.FALSE);
        if (array != null && array.size() > 0 && requirements != null) {
            JsonArray filtered = new JsonArray();
            int size = array.size();
            for (int index = 0; index < size; index++) {
                JsonElement element = array.get(index);
                if (element != null && !element.isJsonNull()) {
                    JsonElement idElement = element.getAsJsonObject().get("id");
                    if (idElement != null) {
                        int id = idElement.getAsInt();
                        // Scans the known requirements linearly for each element. The break stops
                        // at the first match, so an element is added at most once even if ids
                        // repeat.
                        for (Object item : requirements) {
                            Requirement requirement = (Requirement) item;
                            if (requirement != null && requirement.getRequirementId() == id) {
                                filtered.add(element);
                                break;
                            }
                        }
                    }
                }
            }
            return filtered;
        }
        return array;
    }

    /**
     * Double-checked locking. The first check skips the lock once the instance exists. The second
     * check, inside the lock, keeps two threads that both saw null from building two instances.
     */
    public static OrderProvider getInstance() {
        if (instance == null) {
            synchronized (OrderProvider.class) {
                if (instance == null) {
                    instance = new OrderProvider();
                }
            }
        }
        return instance;
    }

    /**
     * True when there is no draft, no address list, or only null or empty addresses. A single real
     * address makes it false.
     */
    private boolean isAddressListEmpty() {
        UncreatedOrder order = uncreatedOrder;
        if (order != null && order.getAddresses() != null) {
            for (AddressBeforeCreating address : uncreatedOrder.getAddresses()) {
                if (address != null && !address.isEmptyAddress()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The null second argument means no UpdatedOrder is involved; calculateForUpdate passes one. A
     * CalculationException thrown here becomes the error of the wrapping Single through
     * fromCallable.
     */
    private static OrderPreliminaryInfo calculatePreliminaryInfo(OrderPreliminaryCostRequest request)
            throws PreliminaryCalculator.CalculationException {
        return PreliminaryCalculator.calculate(request, null);
    }

    private boolean isNeedRoute() {
        return orderManager.hasRouteCoordinates();
    }

    /**
     * The tick argument is unused. The signature only exists to fit the interval mapping in
     * createPreliminaryCostTimer.
     */
    private static OrderPreliminaryInfo calculatePreliminaryWithTime(OrderPreliminaryCostRequest request, Long tick)
            throws PreliminaryCalculator.CalculationException {
        return PreliminaryCalculator.calculate(request, null);
    }

    /**
     * Chooses which known timezone the freshly built order gets. The active order's timezone wins
     * when its departure matches the new one. Otherwise the draft's timezone is used under the
     * same match. Failing both, the order keeps the timezone it was built with. Matching goes
     * through isSameDeparture, which also treats two departures as the same when either lacks
     * coordinates.
     */
    private void applyDepartureTimezone(CreatedOrder order) {
        CreatedOrder activeOrder = getActiveOrder();
        UncreatedOrder newOrder = getUncreatedOrder();
        TaxophoneTimeZone departureTimezone;
        if (activeOrder != null && activeOrder.getDepartureTimezone() != null
                && isSameDeparture(activeOrder.getDepartureAddress(), order.getDepartureAddress())) {
            departureTimezone = activeOrder.getDepartureTimezone();
        } else {
            if (newOrder == null || newOrder.getDepartureTimezone() == null
                    || !isSameDeparture(newOrder.getDepartureAddress(), order.getDepartureAddress())) {
                // Neither source matches the new departure, so the order's own timezone is left in
                // place.
                return;
            }
            departureTimezone = newOrder.getDepartureTimezone();
        }
        order.setDepartureTimezone(departureTimezone);
    }

    /**
     * The first emission comes after initialDelay seconds, then one every 60 seconds. The same
     * request object is recalculated on each tick, so later edits to the draft are not picked up.
     * A CalculationException thrown in map ends the stream with that error.
     */
    private static Publisher createPreliminaryCostTimer(long initialDelay, OrderPreliminaryCostRequest request) {
        return Flowable.interval(initialDelay, 60L, TimeUnit.SECONDS)
                .map(tick -> calculatePreliminaryWithTime(request, tick));
    }

    private static String parseOrderUri(Uri uri) {
        return ContactInfoReader.readContactPhoneAndName(uri);
    }

    /**
     * Applied by readContactAsync after the contact is read. An empty or null result leaves the
     * draft unchanged, and so does a missing draft.
     */
    private void applyPhoneToDial(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            AuthManager authManager = AuthManager.getInstance();
            String fullPhone = authManager.getStoredString(phone);
            if (uncreatedOrder != null) {
                if (phone.contains("#*/*#")) {
                    // The separator is used as a regular expression, so a value "phone#*/*#name" splits into three parts
                    String[] parts = phone.split("#*/*#");
                    // Only the first part becomes the phone to dial, after the stored-string
                    // lookup. A passenger name is taken only when the split yields exactly three
                    // parts.
                    if (parts.length >= 1) {
                        uncreatedOrder.setPhoneToDial(authManager.getStoredString(parts[0]));
                    }
                    if (parts.length == 3) {
                        uncreatedOrder.setPassengerName(parts[2]);
                    }
                } else {
                    uncreatedOrder.setPhoneToDial(authManager.getStoredString(fullPhone));
                }
            }
        }
    }

    private static String getOrderPhoto(long orderId, int size) throws IOException {
        return OrderFeedbackApi.getOrderPhoto(orderId, size);
    }

    /**
     * Call before resetState or resetAll to carry the current draft's addresses into the next
     * draft. The list the draft returns is parked as is; no copy is made here.
     */
    public static void preserveAddresses() {
        if (getInstance().getUncreatedOrder() != null) {
            pendingAddresses = getInstance().getUncreatedOrder().getAddresses();
        }
    }

    /**
     * Negation of isFinishTimeEmpty. The tick only makes it fit the interval mapping in
     * observeFinishTime.
     */
    private Boolean hasFinishTime(Long tick) {
        return !isFinishTimeEmpty();
    }

    /**
     * Runs after a successful creation. When bonus payment is chosen, the order bonus is cleared
     * first. The max-bonus flag is then set when bonus is used and the bonus sum is 0 or equals
     * the client's maximum. Example: sum 0, or sum 150 with maximum 150, gives the max flag and
     * on_bonus_use_max; sum 100 with maximum 150 gives on_bonus_use_manual. Without client info
     * nothing after the clearing happens.
     */
    private void applyBonusState() {
        PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
        if (options != null && options.useBonus()) {
            PaymentController.getInstance().clearOrderBonus();
        }
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        if (info != null) {
            double bonusSum = PaymentController.getInstance().getBonusSum();
            double bonusMaxValue = info.getBonusMaxValue();
            boolean useMaxBonus = options != null && options.useBonus()
                    && (bonusSum == 0.0 || bonusSum == bonusMaxValue);
            PaymentController.getInstance().setOrderBonusFlag(useMaxBonus);
            AnalyticsManager.getInstance()
                    .trackCustomEvent(useMaxBonus ? "on_bonus_use_max" : "on_bonus_use_manual", new Bundle());
        }
    }

    private static Boolean sendRatingWithAttributes(List attributes, int rating, String text, long orderId, String key)
            throws IOException {
        return OrderFeedbackApi.sendRatingWithAttributes(attributes, rating, text, orderId, key);
    }

    /**
     * Serializes the current device info with a default Gson and stores the JSON through
     * saveCardId. Nothing is stored when the info is null or serializes to an empty string.
     */
    private void saveDeviceInfo() {
        DeviceInfo info = PaymentController.getInstance().getCurrentDeviceInfo();
        if (info != null) {
            String json = new GsonBuilder().create().toJson(info);
            if (json != null && !json.isEmpty()) {
                PaymentController.getInstance().saveCardId(json);
            }
        }
    }

    /**
     * Uses -1 as the order id when no order is active. The token and vtm key are read by the
     * public caller when the Single is built.
     */
    private Boolean sendChatMessage(String token, String vtmKey, ChatMessage message) throws IOException {
        return chatManager.sendMessage(token, vtmKey, message,
                getActiveOrder() != null ? getActiveOrder().getOrderId() : -1L);
    }

    /**
     * Converts the draft's addresses for a newly active order, skipping nulls. Returns null, not
     * an empty list, when the draft is missing or has no addresses, and setActive receives that
     * null as is.
     */
    private List buildAfterCreatingAddresses() {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            List<AddressBeforeCreating> addresses = order.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                List list = new ArrayList<>();
                for (AddressBeforeCreating address : addresses) {
                    if (address != null) {
                        list.add(new AddressAfterCreating(address, true));
                    }
                }
                return list;
            }
        }
        return null;
    }

    private Boolean sendChatMessageWithId(String token, String vtmKey, ChatMessage message, long orderId)
            throws IOException {
        return chatManager.sendMessage(token, vtmKey, message, orderId);
    }

    private static Boolean sendRating(int rating, String text) throws IOException {
        return OrderFeedbackApi.sendRating(rating, text);
    }

    /**
     * Falls back to order id -1 when nothing is active, like sendChatMessage.
     */
    private Long sendOrderTimestamp(String token, String vtmKey, long timestamp) throws ApiErrorException {
        return chatManager.sendMessageWithTimestamp(token, vtmKey,
                getActiveOrder() != null ? getActiveOrder().getOrderId() : -1L, timestamp);
    }

    private Long sendOrderTimestampForOrder(String token, String vtmKey, long orderId, long timestamp)
            throws ApiErrorException {
        return chatManager.sendMessageWithTimestamp(token, vtmKey, orderId, timestamp);
    }

    private void deleteOrder(long orderId) throws IOException {
        orderManager.connectToDriver(orderId);
    }

    /**
     * Parks the draft's departure timezone. It only reaches the next draft when addresses are
     * parked as well; see the constructor and resetState.
     */
    public static void preserveTimezone() {
        if (getInstance().getUncreatedOrder() != null) {
            pendingTimezone = getInstance().getUncreatedOrder().getDepartureTimezone();
        }
    }

    private void deleteOrderById(long orderId) throws IOException {
        orderManager.connectToDriver(orderId);
    }

    /**
     * Builds the cost request for a new order. With forCity, the only address is the city centre
     * or map position from buildCityAddress, and with no city selected the request gets no address
     * list at all. Otherwise the draft's addresses are used if any is non-empty, with the same
     * city fallback. Time, comment, crew type, payment and promo settings are then copied in.
     * getPaymentOptions() is used without a null check, so it must return options here.
     */
    private OrderPreliminaryCostRequest buildPreliminaryRequest(boolean forCity) {
        OrderPreliminaryCostRequest request = new OrderPreliminaryCostRequest();
        List<AddressBeforeCreating> addresses;
        AddressBeforeCreating cityAddress;
        if (forCity) {
            if (VtmSelector.getInstance().getSelectedCity() != null) {
                addresses = new ArrayList<>();
                cityAddress = buildCityAddress();
                if (cityAddress != null && !cityAddress.isEmptyAddress()) {
                    addresses.add(cityAddress);
                }
                request.setAddresses(addresses);
            }
        } else {
            if (!isAddressListEmpty()) {
                addresses = uncreatedOrder.getAddresses();
            } else {
                addresses = new ArrayList<>();
                cityAddress = buildCityAddress();
                if (cityAddress != null && !cityAddress.isEmptyAddress()) {
                    addresses.add(cityAddress);
                }
            }
            request.setAddresses(addresses);
        }
        request.setSourceTimeIsNow(uncreatedOrder.isDepartureTimeNow());
        request.setOrderTime(uncreatedOrder.getDepartureTimeInStringFormat());
        request.setComment(uncreatedOrder.getComment());
        CrewType type = CrewTypesCache.getInstance().getSelectedCrewType();
        // -1 marks that no crew type is selected. A failing conversion of the crew type id is
        // logged and also leaves -1.
        int crewGroupId = -1;
        try {
            crewGroupId = type != null ? type.getCrewTypeId().intValue() : -1;
        } catch (Exception e) {
            Logger2.getInstance().logException(e);
        }
        request.setCrewGroupId(crewGroupId);
        request.setClientUseBonus(PaymentController.getInstance().getPaymentOptions().useBonus());
        // Card and Google Pay both count as bank card payment for the cost calculation.
        request.setClientUseBankCard(PaymentController.getInstance().getPaymentOptions().useCard()
                || PaymentController.getInstance().getPaymentOptions().useGooglePay());
        request.setPromoCode(PromotionFacade.getInstance().getCodeTitle());
        request.setNeedRoute(isNeedRoute());
        request.setCrewGroupsIds(CrewTypesCache.getInstance().getCrewTypeIds());
        request.setCashless(PaymentController.getInstance().getPaymentOptions().useCashless());
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        // The client id stays null while client info isn't loaded.
        request.setClientId(info != null ? Integer.valueOf(info.getId()) : null);
        return request;
    }

    /**
     * Asks the chat manager for messages newer than the last known message id. The tick is
     * ignored.
     */
    private Long requestMessageTimestamp(long orderId, Long tick) throws ApiErrorException {
        // The token and vtm key are read again on every poll tick, so a refreshed token is used
        // from the next tick on.
        return chatManager.sendMessageWithTimestamp(AuthManager.getInstance().getAccessToken(),
                VtmSelector.getInstance().getSelectedVtmKey(), orderId, getLastMessageId());
    }

    /**
     * The tick is unused. Each tick reloads the order's messages with the token and vtm key
     * current at that moment.
     */
    private List<ChatMessage> loadChatMessages(long orderId, Long tick) throws IOException {
        return chatManager.loadMessages(AuthManager.getInstance().getAccessToken(),
                VtmSelector.getInstance().getSelectedVtmKey(), orderId);
    }

    /**
     * Hands the prepared request JSON to OrderManager.updateOrderRequest and returns its parsed
     * result. An exception thrown here becomes the Single's error.
     */
    private UpdatedOrder.OrderResult parseUpdateResponse(JsonObject object) {
        return orderManager.updateOrderRequest(object);
    }

    /**
     * 0 stands for no known client.
     */
    private int getLoggedInClientId() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        if (info != null) {
            return info.getId();
        }
        return 0;
    }

    /**
     * Turns the UpdatedOrder's addresses back into before-creating copies, or an empty list when
     * there is no UpdatedOrder. SavedAddressesProvider then rebinds them against the result, and
     * the chain continues with what its source emits.
     */
    private SingleSource bindUpdatedOrderAddresses(UpdatedOrder.OrderResult result) {
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        UpdatedOrder order = updatedOrder;
        return provider.rebindToUpdatedOrder(copyAddressesBefore(order != null ? order.getAddresses() : null), result);
    }

    /**
     * The active order's client wins. Without an active order the logged-in client id is used, or
     * 0.
     */
    private int getActiveClientId() {
        CreatedOrders orders = createdOrders;
        if (orders != null) {
            CreatedOrder active = orders.getActive();
            if (active != null) {
                return active.getClientId();
            }
        }
        return getLoggedInClientId();
    }

    /**
     * Last step of updateCrewType. The request's own "requirements" array is filtered to known
     * requirements and saved for the active order. Code 135 is turned into a creating response,
     * using the message and the result's valid flag as canCreateOrder, and the order dialog state
     * is rebuilt from it. Any other code drops the held dialog state. The result passes through
     * unchanged.
     */
    private UpdatedOrder.OrderResult handleRequirements(JsonObject object, UpdatedOrder.OrderResult result) {
        if (object != null) {
            JsonElement element = object.get("requirements");
            if (element != null && element.isJsonArray()) {
                JsonArray requirements = element.getAsJsonArray();
                if (requirements != null) {
                    updateRequirements(filterRequirements(requirements).toString());
                }
            }
        }
        if (result.code == 135) {
            OrderForCreatingResponse response = new OrderForCreatingResponse();
            response.code = result.code;
            OrderForCreatingResponse.Data data = new OrderForCreatingResponse.Data();
            data.message = result.message;
            data.canCreateOrder = result.valid;
            response.data = data;
            setCreatingResponse(response);
        } else {
            resetCrewDialog();
        }
        return result;
    }

    private UpdatedOrder.OrderResult parseCostUpdateResponse(JsonObject object) {
        return orderManager.updateOrderRequest(object);
    }

    /**
     * 0 when nothing is active; getOrderKey and updateRequirements turn that into the string "0".
     */
    private long getActiveOrderId() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            return order.getOrderId();
        }
        return 0L;
    }

    /**
     * && binds tighter than ||. The address is valid when the check setting is off, when the
     * address has coordinates, or for delivery. Example: check on, an address without coordinates
     * and not delivery gives false.
     */
    private boolean isArrivalValid(AddressBeforeCreating address, boolean isDelivery) {
        return !isAddressCheckEnabled() || address != null && address.withCoordinates() || isDelivery;
    }

    /**
     * With the address check on, an address passes in three cases: empty addresses are allowed and
     * it is null or untitled; unrecognized ones are allowed and it has a title but no coordinates;
     * or it has coordinates. With the check off, only unrecognizedDestinationAllowed, a null
     * address or coordinates count. A selected delivery crew type passes any address. Example:
     * check on, empty not allowed, unrecognized allowed, titled address without coordinates gives
     * true.
     */
    private boolean isAddressValid(boolean emptyAllowed, boolean unrecognizedAllowed,
            boolean unrecognizedDestinationAllowed, AddressBeforeCreating address) {
        boolean valid = isAddressCheckEnabled()
                ? emptyAllowed && address == null || emptyAllowed && TextUtils.isEmpty(address.getTitle())
                || unrecognizedAllowed && address != null && !address.withCoordinates()
                && !TextUtils.isEmpty(address.getTitle())
                || address != null && address.withCoordinates()
                : unrecognizedDestinationAllowed || address == null || address.withCoordinates();
        CrewType type = CrewTypesCache.getInstance().getSelectedCrewType();
        return type != null && type.isDeliveryType() || valid;
    }

    /**
     * Only prior orders get a timezone from TimeProvider; other responses pass through untouched.
     */
    private OrderForStateResponse applyPriorTimezone(OrderForStateResponse response) {
        if (response.isPrior()) {
            response.setDepartureTimezone(TimeProvider.getInstance().getTimezoneForOrder(response));
        }
        return response;
    }

    /**
     * Same rule as the check-on branch of isAddressValid, but applied whatever the setting and
     * with no delivery exception. A null address with empty addresses not allowed falls through
     * every clause and fails.
     */
    private boolean isDepartureValid(boolean emptyAllowed, boolean unrecognizedAllowed, AddressBeforeCreating address) {
        return emptyAllowed && address == null || emptyAllowed && TextUtils.isEmpty(address.getTitle())
                || unrecognizedAllowed && address != null && !address.withCoordinates()
                && !TextUtils.isEmpty(address.getTitle())
                || address != null && address.withCoordinates();
    }

    private Boolean requestAuction(String token, AuctionRequestParam param) {
        return orderManager.sendAuctionRequest(token, param);
    }

    private Boolean requestAuctionPrice(String token, AuctionRequestParam param) {
        return orderManager.sendAuctionCancelRequest(token, param);
    }

    /**
     * True when no default promo code is set but a referral code exists; handleOrderCreated then
     * sends the promo codes separately.
     */
    private boolean hasOnlyPromoCode() {
        PromotionFacade promotion = PromotionFacade.getInstance();
        return TextUtils.isEmpty(promotion.getDefaultCode()) && !TextUtils.isEmpty(promotion.getReferralCode());
    }

    private boolean isFinishedState(String state) {
        return state != null && state.equals("finished");
    }

    /**
     * Reads the active order when the action runs, not when the Completable was built.
     */
    private void cancelActiveOrder() throws IOException {
        orderManager.cancelOrder(createdOrders.getActive());
    }

    /**
     * Searches all held orders linearly by id. A missing id becomes an IOException, so
     * cancelOrderByIdAsync completes with an error rather than with success.
     */
    private void cancelOrderById(long orderId) throws IOException {
        for (CreatedOrder order : createdOrders.getOrders()) {
            if (order.getOrderId() == orderId) {
                orderManager.cancelOrder(order);
                return;
            }
        }
        throw new IOException("no order " + orderId);
    }

    private static Boolean checkOrderCode(String code) {
        return OrderSupport.isValidCode(code);
    }

    /**
     * Example: three updates without a route give failedAttempts 3, so isRecentlyRefused becomes
     * true. The next loaded update sets failedAttempts back to 0.
     */
    private void setRouteLoaded(boolean loaded) {
        failedAttempts = loaded ? 0 : failedAttempts + 1;
        routeLoaded = loaded;
    }

    /**
     * Blocking create request for the current draft; it runs inside createOrder's fromCallable.
     */
    private OrderForCreatingResponse requestOrderCreation(String token) {
        return orderManager.createOrder(token, uncreatedOrder);
    }

    /**
     * Lets SavedAddressesProvider bind the draft's addresses to the response. The chain continues
     * with what the returned source emits.
     */
    private SingleSource buildSavedAddresses(OrderForCreatingResponse response) {
        return SavedAddressesProvider.getInstance().bindOrderResponse(uncreatedOrder.getAddresses(), response);
    }

    /**
     * Only a successful response with an id changes state. The new order becomes active with the
     * logged-in client and the draft's addresses, and its id is recorded in OrderStorage. Promo
     * state is cleared, payment choices are resaved and the change flags dropped, then analytics
     * and bonus state follow. A failed response is returned unchanged for the caller to show.
     */
    private OrderForCreatingResponse handleOrderCreated(boolean isMultiOrder, OrderForCreatingResponse response) {
        if (response.isOrderSuccessfullyCreated() && response.getOrderId() != null) {
            createdOrders.setActive(response.getOrderId(), getLoggedInClientId(), buildAfterCreatingAddresses());
            notifyDriverById(response.getOrderId());
            PromotionFacade.getInstance().clearPromoState();
            PaymentController.getInstance().reSaveSelectedPaymentTypes();
            PaymentController.getInstance().dropChangeFlags();
            AnalyticsManager.getInstance().trackPaymentStep();
            AnalyticsManager.getInstance().trackRegistration();
            AnalyticsManager.getInstance().trackDriverFound();
            AnalyticsManager.getInstance().trackOrderCompleted();
            // Referral-only case: no default code was applied, so the referral code is sent
            // separately.
            if (hasOnlyPromoCode()) {
                PromotionFacade.getInstance().sendPromoCodes();
            }
            if (!CrewsManager.getInstance().isAvailable()) {
                CrewsManager.getInstance().clearPending();
            }
            applyBonusState();
            saveDeviceInfo();
            logOrderAnalytics(isMultiOrder);
        }
        return response;
    }

    private void mergeOrderChanges(CreatedOrder previousOrder, CreatedOrder order) {
        OrderTrackUtils.mergeCrewTracks(previousOrder, order);
    }

    /**
     * Refreshes client info when the order went through and the promo link is available but the
     * comparison link isn't ready. This runs on the thread of the create chain.
     */
    private static OrderForCreatingResponse checkCreatedOrder(OrderForCreatingResponse response) throws IOException {
        if (response.isOrderSuccessfullyCreated() && PromotionFacade.getInstance().isPromoEnabled()
                && PromotionFacade.getInstance().isLinkAvailable()
                && !PromotionFacade.getInstance().isCompareLinkReady()) {
            ClientInfoManager.getInstance().refreshClient();
        }
        return response;
    }

    private void abortActiveOrder() throws IOException {
        orderManager.cancelOrder(createdOrders.getActive());
    }

    /**
     * A true result copies the draft's selected crew onto the active order; false leaves the order
     * as it is.
     */
    private void applySelectedCrew(Boolean isCrewSet) {
        if (createdOrders.getActive() != null && isCrewSet) {
            createdOrders.getActive().setAssignedCrew(uncreatedOrder.getSelectedCrew());
        }
    }

    private List<ChatMessage> loadMessages(String token, String vtmKey, long orderId) throws IOException {
        return chatManager.loadMessages(token, vtmKey, orderId);
    }

    private String loadOrderText(String token, long orderId) throws IOException {
        return orderManager.getClientAgreement(token, orderId);
    }

    /**
     * Returns every field to its start value and builds new helpers. Parked addresses and timezone
     * are kept aside at the start and handed to the restore block at the end for the new draft.
     */
    private void resetState() {
        List parkedAddresses = pendingAddresses;
        TaxophoneTimeZone parkedTimezone = pendingTimezone;
        pendingAddresses = null;
        pendingTimezone = null;
        arrivalAddressCache = null;
        destinationAddressCache = null;
        orderRetriever = null;
        lastOrderState = null;
        addressErrorMessage = "";
        addressWarningMessage = "";
        currentRating = -1;
        isCrewSearching = false;
        orderRequested = false;
        needRefresh = false;
        pendingOrderFlag = false;
        trackString = null;
        isPreCostReady = false;
        isMultiOrderMode = false;
        lastUpdateTime = 0L;
        isCostFixed = false;
        isAuctionActive = false;
        isTripStarted = false;
        updatedOrder = null;
        orderDialogHolder = null;
        routeLoaded = false;
        failedAttempts = 0;
        isFeedbackRequired = false;
        // A new draft and new helpers replace the old ones. createdOrders is fetched from the
        // shared singleton again, so the order list itself is not emptied here; resetAll clears
        // the active order first.
        uncreatedOrder = new UncreatedOrder();
        createdOrders = CreatedOrders.getInstance();
        orderManager = new OrderManager();
        chatManager = new ChatManager();
        existingOrderProvider = new ExistingOrderProvider();
        orderRetriever = new SetCrewApi();
        // From here the steps match the constructor: parked addresses, and with them the timezone,
        // go into the new draft and the statics are cleared.
        pendingAddresses = parkedAddresses;
        pendingTimezone = parkedTimezone;
        List addresses = pendingAddresses;
        if (addresses != null && !addresses.isEmpty()) {
            uncreatedOrder.setAddresses(pendingAddresses);
            pendingAddresses = null;
            TaxophoneTimeZone zone = pendingTimezone;
            if (zone != null) {
                uncreatedOrder.setDepartureTimezone(zone);
                pendingTimezone = null;
            }
        }
    }

    /**
     * orderIds is the comma-separated id string built by loadOrders or the order observers.
     */
    private List fetchOrders(String orderIds) throws IOException {
        return existingOrderProvider.fetchOrders(orderIds);
    }

    /**
     * Reports the created order's choices to analytics: promo code, bonus, payment method, friend
     * order, comment, flight number, requirements, referral data, family account and SberPay card.
     * It reads the current payment options and draft, so it only describes this order while they
     * still hold its values.
     */
    private void logOrderAnalytics(boolean isMultiOrder) {
        if (!PromotionFacade.getInstance().getCodeTitle().isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("promo_code", PromotionFacade.getInstance().getCodeTitle());
            AnalyticsManager.getInstance().trackCustomEvent("on_promo_code_apply", bundle);
        }
        PaymentController payments = PaymentController.getInstance();
        if (payments.getPaymentOptions().useBonus()) {
            AnalyticsManager.getInstance().trackCustomEvent("on_bonus_apply", new Bundle());
        }
        String useCard = payments.getPaymentOptions().getUseCard();
        // A card payment is reported only when a card id is set and OrderManager finds it among
        // the client requirements.
        boolean payByCard = payments.getPaymentOptions().useCard() && !TextUtils.isEmpty(useCard)
                && orderManager.containsCard(useCard, orderManager.getClientRequirements());
        boolean payByGooglePay = payments.getPaymentOptions().useGooglePay() && payments.isGpayAllowed();
        boolean payByCash = payments.getPaymentOptions().useCash();
        boolean payByCashless = payments.getPaymentOptions().useCashless();
        if (payByCard) {
            AnalyticsManager.getInstance().trackCustomEvent("on_pay_by_card", new Bundle());
        }
        if (payByGooglePay) {
            AnalyticsManager.getInstance().trackCustomEvent("on_pay_by_gpay", new Bundle());
            AnalyticsManager.getInstance().trackCardAdded();
        }
        if (payByCash) {
            AnalyticsManager.getInstance().trackCustomEvent("on_pay_by_cash", new Bundle());
        }
        if (payByCashless) {
            AnalyticsManager.getInstance().trackCustomEvent("on_pay_by_cashless", new Bundle());
        }
        if (uncreatedOrder != null) {
            String phone = AuthManager.getInstance().getStoredLogin();
            // A friend order is one whose phone to dial differs from the stored login.
            if (isFriendOrderAllowed() && uncreatedOrder.getPhoneToDial() != null
                    && !uncreatedOrder.getPhoneToDial().equals(phone)) {
                AnalyticsManager.getInstance().trackCustomEvent("on_friend_order", new Bundle());
            }
            if (isCommentAllowed() && uncreatedOrder.getComment() != null && !uncreatedOrder.getComment().isEmpty()) {
                AnalyticsManager.getInstance().trackCustomEvent("on_comment_order", new Bundle());
            }
            if (isFlightNumberAllowed() && uncreatedOrder.getFlightNumber() != null
                    && !uncreatedOrder.getFlightNumber().isEmpty()) {
                AnalyticsManager.getInstance().trackCustomEvent("on_flight_number_fill", new Bundle());
            }
        }
        CrewType type = CrewTypesCache.getInstance().getSelectedCrewType();
        List requirements = RequirementsRepository.getInstance().getCrewRequirements(type, true, true);
        if (requirements != null && !requirements.isEmpty()) {
            AnalyticsManager.getInstance().trackCustomEvent("on_requirements_select", new Bundle());
        }
        ReferralInfo referralInfo = AuthManager.getInstance().getProfile();
        String referralCode = AuthManager.getInstance().getAccount();
        Bundle bundle = new Bundle();
        // referral_code comes from the profile's code, else from the account string, else the
        // literal text "null".
        if (referralInfo != null && referralInfo.hasCode()) {
            bundle.putString("referral_code", referralInfo.getCode());
        } else if (!TextUtils.isEmpty(referralCode)) {
            bundle.putString("referral_code", referralCode);
        } else {
            bundle.putString("referral_code", "null");
        }
        bundle.putString("first_launch", AuthManager.getInstance().isVerified() ? "true" : "false");
        AnalyticsManager.getInstance().trackCustomEvent("on_create_order", bundle);
        if (isMultiOrder) {
            AnalyticsManager.getInstance().trackCustomEvent("on_create_multi_order", new Bundle());
        }
        if (!PromotionFacade.getInstance().getCodeTitle().isEmpty()) {
            AnalyticsManager.getInstance().trackPromoApplied();
        }
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        if (info != null) {
            // && binds tighter than ||. With a referral profile present, the event fires when the
            // client hasn't used a referral code from users and a promo referral code exists, or
            // whenever the account string is non-empty.
            if (referralInfo != null && (referralInfo.hasCode() || !TextUtils.isEmpty(referralCode))) {
                String promoReferralCode = PromotionFacade.getInstance().getReferralCode();
                if (!info.isRefCodeFromUsersUsed() && promoReferralCode != null && !promoReferralCode.isEmpty()
                        || !TextUtils.isEmpty(referralCode)) {
                    Bundle referralBundle = new Bundle();
                    if (AuthManager.getInstance().isVerified()) {
                        referralBundle.putString("first_launch", "true");
                    } else {
                        referralBundle.putString("first_launch", "false");
                    }
                    AnalyticsManager.getInstance().trackCustomEvent("on_create_referral_order", referralBundle);
                }
            }
            if (info.isFamilyAccountForSimpleUser()) {
                AnalyticsManager.getInstance().trackCustomEvent("on_pay_by_family_account", new Bundle());
            }
            List cards = PaymentController.getInstance().getCardsStorage();
            if (cards != null && !cards.isEmpty()) {
                // Unchecked cast: the storage list is expected to hold CardForStorage items. Each
                // card that matches the chosen id and is a SberPay card logs one event.
                for (CardForStorage card : (List<CardForStorage>) cards) {
                    if (card != null && card.getCardId().equals(useCard) && card.isSberPayCard()) {
                        AnalyticsManager.getInstance().trackCustomEvent("on_pay_by_sberpay", new Bundle());
                    }
                }
            }
        }
        if (payments.getPaymentOptions().useCashless()) {
            AnalyticsManager.getInstance().trackCustomEvent("on_pay_by_cashless_individual", new Bundle());
        }
    }

    /**
     * Resolves timezones for prior orders on the io scheduler and collects the results into a
     * list.
     */
    private SingleSource loadOrderStates(List states) {
        // toList keeps the input order and emits a single list after the last state is processed.
        return Flowable.fromIterable(states).subscribeOn(Schedulers.io())
                .map(response -> applyPriorTimezone((OrderForStateResponse) response)).toList();
    }

    /**
     * Drops the timezone only when both departures have coordinates and they differ in latitude or
     * longitude after roundCoordinate(…, 6). A departure that gains or loses coordinates keeps the
     * timezone, and so does an update with no previous order.
     */
    private void clearTimezoneIfMoved(CreatedOrder previousOrder, CreatedOrder order) {
        if (previousOrder != null) {
            AddressAfterCreating previousDeparture = previousOrder.getDepartureAddress();
            AddressAfterCreating departure = order.getDepartureAddress();
            if (previousDeparture != null && previousDeparture.withCoordinates() && departure != null
                    && departure.withCoordinates()
                    && (NumberUtils.roundCoordinate(previousDeparture.getLatitude(), 6)
                    != NumberUtils.roundCoordinate(departure.getLatitude(), 6)
                    || NumberUtils.roundCoordinate(previousDeparture.getLongitude(), 6)
                    != NumberUtils.roundCoordinate(departure.getLongitude(), 6))) {
                order.setDepartureTimezone(null);
            }
        }
    }

    /**
     * Prefers the selected city's circle centre, then the map position. A latitude or longitude of
     * exactly 0.0 is treated as unset. Returns null when neither source has both values, which
     * callers read as no city address.
     */
    private AddressBeforeCreating buildCityAddress() {
        CityInfo city = VtmSelector.getInstance().getSelectedCity();
        CityInfo.Circle2 cityCircle;
        AddressBeforeCreating address;
        double longitude;
        if (city != null && (cityCircle = city.getCityCircle()) != null && cityCircle.getLatitude() != 0.0
                && cityCircle.getLongitude() != 0.0) {
            address = new AddressBeforeCreating();
            address.setLatitude(cityCircle.getLatitude());
            longitude = cityCircle.getLongitude();
        } else {
            MapGeoPosition position = MapSettings.getInstance().getPosition();
            if (position == null || position.getLatitude() == 0.0 || position.getLongitude() == 0.0) {
                return null;
            }
            address = new AddressBeforeCreating();
            address.setLatitude(position.getLatitude());
            longitude = position.getLongitude();
        }
        address.setLongitude(longitude);
        return address;
    }

    /**
     * Returns the list it was given, while storeAndGetOrders returns what CreatedOrders holds
     * after set.
     */
    private List storeOrders(List orders) {
        createdOrders.set(orders);
        return orders;
    }

    private List storeAndGetOrders(List orders) {
        createdOrders.set(orders);
        return createdOrders.getOrders();
    }

    private ArrayList loadOrderPoints(long orderId) {
        return orderManager.getOrderTrack(orderId);
    }

    private OrderForStateResponse updateOrderState(OrderForStateResponse response) {
        return orderManager.fillOrderTrack(response);
    }

    /**
     * Never returns null: a null input gives an empty list, and null entries are skipped.
     */
    private List copyAddressesBefore(List addresses) {
        if (addresses != null) {
            List list = new ArrayList<>();
            for (AddressAfterCreating address : (List<AddressAfterCreating>) addresses) {
                if (address != null) {
                    list.add(new AddressBeforeCreating(address));
                }
            }
            return list;
        }
        return new ArrayList<>();
    }

    private String loadOrderReceipt(CreatedOrder order) throws IOException {
        return orderManager.getOrderFrameUrl(order.getOrderId());
    }

    /**
     * Builds a new active order from a state response. It carries over values the server does not
     * return: car and driver photos, the refused crew list, the cancel reason, finish answers,
     * timezone, user-set locations and the cached track. It then swaps it in and rebuilds the
     * editable copy. A null response leaves everything unchanged.
     */
    private CreatedOrder updateActiveOrder(OrderForStateResponse response) {
        if (response != null) {
            // The bill, auto-payment and client name from the response update the payment options
            // before anything else reads them.
            PaymentController.getInstance().getPaymentOptions()
                    .updateFromNewState(response.getBill(), response.getAutoPayment(), response.getClientName());
            // Built only from server data. Everything the client keeps on its own must be copied
            // in from the previous active order below.
            CreatedOrder order = new CreatedOrder(response);
            CreatedOrder active = createdOrders.getActive();
            LatLng newReleasePoint = null;
            String carPhoto = active != null && createdOrders.getActive().getAssignedCrew() != null
                    ? createdOrders.getActive().getAssignedCrew().getCarPhoto() : null;
            List refusedList;
            // Copied into a new list, so the new order doesn't share the refused-list object of
            // the previous one.
            if (createdOrders.getActive() != null && createdOrders.getActive().getRefusedList() != null
                    && !createdOrders.getActive().getRefusedList().isEmpty()) {
                refusedList = new ArrayList<>(createdOrders.getActive().getRefusedList());
            } else {
                refusedList = null;
            }
            // Photos are carried over only after the previous order left "new". They come from the
            // draft's selected crew. The car photo and crew group are copied when the crew ids
            // match; the driver photo is copied when the driver ids match. Example: the same crew
            // with a different driver gets the car photo but no driver photo.
            if (createdOrders.getActive() != null && createdOrders.getActive().getState() != null
                    && !createdOrders.getActive().getState().equals("new")) {
                CrewInfo selectedCrew = getInstance().getSelectedCrew();
                String driverPhoto;
                if (selectedCrew != null) {
                    driverPhoto = selectedCrew.getDriverPhoto();
                    carPhoto = selectedCrew.getCarPhoto();
                } else {
                    driverPhoto = null;
                }
                if (order.getAssignedCrew() != null && selectedCrew != null
                        && selectedCrew.getId() == order.getAssignedCrew().getId()) {
                    order.getAssignedCrew().setCarPhoto(carPhoto);
                    order.getAssignedCrew().setCrewGroupId(response.getCrewGroup());
                }
                if (order.getAssignedCrew() != null && selectedCrew != null
                        && selectedCrew.getDriverId() == order.getAssignedCrew().getDriverId()) {
                    order.getAssignedCrew().setDriverPhoto(driverPhoto);
                }
            }
            if (refusedList != null && !refusedList.isEmpty()) {
                order.setRefusedList(refusedList);
            }
            // The cancel reason the user picked would otherwise be lost when a poll lands before
            // the cancel request is sent.
            if (active != null) {
                order.setOrderCancelReason(active.getOrderCancelReason());
            }
            // getFinishAnswers(false) still reads the previous active order, since the new one
            // isn't stored yet.
            List finishAnswers = getInstance().getFinishAnswers(false);
            if (finishAnswers != null) {
                order.setFinishOrderAnswers(finishAnswers);
            }
            // Order matters here. A timezone is first chosen from the active order or the draft,
            // then cleared again if the departure moved compared with the previous active order.
            applyDepartureTimezone(order);
            clearTimezoneIfMoved(getActiveOrder(), order);
            // getCorrectedLocation still reads the previous active order at this point.
            Location correctedLocation = getCorrectedLocation();
            if (correctedLocation != null && correctedLocation.getLongitude() != 0.0
                    && correctedLocation.getLongitude() != 0.0) {
                order.setCorrectedLocation(correctedLocation);
            }
            // When a track is still wanted, the response route is written onto the previous active
            // order. The comparison below can then carry it over to the new order.
            if (response.getRoute() != null && needsTrack() && getActiveOrder() != null) {
                getActiveOrder().setTrack(response.getRoute());
            }
            // An unchanged track is reused. A changed one is cleared and flagged, so it is fetched
            // again.
            if (getActiveOrder() != null) {
                boolean trackChanged = isTrackChanged(getActiveOrder(), order);
                if (!trackChanged) {
                    order.setTrack(getActiveOrder().getTrack());
                } else {
                    order.setTrack(null);
                    order.setNeedToGetOrderTrack(trackChanged);
                }
                order.setAddressesChanged(isAddressesChanged(getActiveOrder(), order));
            }
            order.setRouteToReleasePoint(response.getRouteToReleasePoint());
            order.setRouteToSourceAddress(response.getRouteToSourceAddress());
            order.setReleasePoint(response.getReleasePoint());
            // With no previous release point and a new one, the result is false, so a release
            // point that appears for the first time doesn't count as changed. In the other cases
            // it counts when BearingCalculator sees different locations.
            if (getActiveOrder() != null) {
                LatLng previousReleasePoint;
                if (getActiveOrder().getReleasePoint() != null) {
                    previousReleasePoint = new LatLng(getActiveOrder().getReleasePoint().getLatitude(),
                            getActiveOrder().getReleasePoint().getLongitude());
                } else {
                    previousReleasePoint = null;
                }
                if (order.getReleasePoint() != null) {
                    newReleasePoint = new LatLng(order.getReleasePoint().getLatitude(),
                            order.getReleasePoint().getLongitude());
                }
                order.setReleasePointChanged((previousReleasePoint != null || newReleasePoint == null)
                        && !BearingCalculator.isSameLocation(previousReleasePoint, newReleasePoint));
            }
            Location specifiedLocation = getSpecifiedLocation();
            if (specifiedLocation != null && specifiedLocation.getLongitude() != 0.0
                    && specifiedLocation.getLongitude() != 0.0) {
                order.setSpecifiedLocation(specifiedLocation);
            }
            // Crew tracks of the previous order are merged in before the swap, while it can still
            // be read as the active order.
            mergeOrderChanges(getInstance().getActiveOrder(), order);
            // The order is stored before rebuildUpdatedOrder, so the UpdatedOrder mirrors the new
            // state. setUpdatedOrder emits only if no UpdatedOrder was held.
            createdOrders.set(order);
            rebuildUpdatedOrder();
            // The route counts as loaded when crew key points arrived. Otherwise it falls back to
            // whether the crew has coordinates. Each update counts once toward failedAttempts.
            boolean loaded = response.getCrewTracks() != null && response.getCrewTracks().getCrewKeyPoints() != null
                    && !response.getCrewTracks().getCrewKeyPoints().isEmpty();
            if (!loaded && response.getCrewInfo() != null) {
                loaded = response.getCrewInfo().withCoordinates();
            }
            setRouteLoaded(loaded);
            // The start time is stored once per order. The first update that finds none saves the
            // current epoch milliseconds.
            if (getOrderStartTime() == null || getOrderStartTime().isEmpty()) {
                sendOrderTimestampStart(String.valueOf(new Date().getTime()));
            }
        }
        // With a null response this is the unchanged previous active order, possibly null.
        return createdOrders.getActive();
    }

    /**
     * Empty completion handler for loadCarPhoto's subscription.
     */
    private static void noOp() {}

    /**
     * Loads a missing car photo for the assigned crew unless the order is in one of four closing
     * states. The same dimension serves as both width and height. Errors are only logged.
     */
    private void loadCarPhoto(CreatedOrder order) {
        if (order.getAssignedCrew() != null && order.getAssignedCrew().getCarPhoto() == null && order.getState() != null
                && !order.getState().equals("calc_completed") && !order.getState().equals("pay_type_defined")
                && !order.getState().equals("finished") && !order.getState().equals("aborted")) {
            Completable photoTask = CrewsManager.getInstance()
                    .loadCrewPhotoTask(order.getAssignedCrew(),
                            Math.round(TaxophoneApplication.instance().getResources()
                                    .getDimension(R.dimen.select_crew_type_fragment_crew_image_width)),
                            Math.round(TaxophoneApplication.instance().getResources()
                                    .getDimension(R.dimen.select_crew_type_fragment_crew_image_width)));
            Action onComplete = () -> noOp();
            Logger2 logger = Logger2.getInstance();
            // The photo task starts on subscribe. Keeping the Disposable in the container lets
            // clearDisposables stop it.
            Disposable disposable = photoTask.subscribe(onComplete, throwable -> logger.logException((Throwable) throwable));
            disposables.add(disposable);
        }
    }

    /**
     * Two cases return true: both addresses have coordinates that are equal after
     * roundCoordinate(…, 6), or both exist but either lacks coordinates. Either address being null
     * gives false. Example: a typed address without coordinates and a map point count as the same
     * departure.
     */
    private boolean isSameDeparture(LocatedAddress first, LocatedAddress second) {
        if (first != null && second != null) {
            if (first.withCoordinates() && second.withCoordinates()) {
                return NumberUtils.roundCoordinate(first.getLatitude(), 6)
                        == NumberUtils.roundCoordinate(second.getLatitude(), 6)
                        && NumberUtils.roundCoordinate(first.getLongitude(), 6)
                        == NumberUtils.roundCoordinate(second.getLongitude(), 6);
            }
            return true;
        }
        return false;
    }

    private void handleOrderState(CreatedOrder order) {
        if (order != null) {
            String state = order.getState();
            // A repeated state skips the analytics and client checks, and null never counts as a
            // change.
            if (state != null && !state.equals(lastOrderState)) {
                AnalyticsManager.getInstance().trackCallDriver();
                ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
                if (info != null && order.getClientId() != info.getId()) {
                    ClientInfoManager.getInstance().clearClientInfo();
                }
            }
            lastOrderState = state;
            Logger2.getInstance().debug(OrderProvider.class, "Получены данные по статусу заказа: " + state);
        }
    }

    private static OrderPreliminaryInfo calculateForUpdate(OrderPreliminaryCostRequest request, UpdatedOrder order)
            throws PreliminaryCalculator.CalculationException {
        return PreliminaryCalculator.calculate(request, order);
    }

    /**
     * Server time minus 60 seconds. Example: 12:00:30 server time gives 11:59:30.
     */
    private Date getPickupCutoffTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeProvider.getInstance().toServerTime(new Date()));
        calendar.add(Calendar.SECOND, -60);
        return calendar.getTime();
    }

    private boolean isAddressesChanged(CreatedOrder previousOrder, CreatedOrder order) {
        return OrderChangeChecker.hasAddressChanges(previousOrder, order);
    }

    private static OrderPreliminaryInfo calculatePreliminaryForNew(OrderPreliminaryCostRequest request)
            throws PreliminaryCalculator.CalculationException {
        return PreliminaryCalculator.calculate(request, null);
    }

    /**
     * True while the setting that hides the cancel button for a crew at the place is off.
     * canCancelOrder then uses the wider canUserCancel states instead of the strict ones.
     */
    public boolean isNotCancellable() {
        return !AppSettings.isHideCancelButtonForCrewAtPlace();
    }

    public boolean isFeedbackRequiredFlag() {
        return isFeedbackRequired;
    }

    /**
     * Restores only the first backed-up address, which becomes the draft's whole address list,
     * then empties the backup. Nothing happens with a null or empty backup.
     */
    public void clearAddressesFromBackup() {
        List backup = addressesBackup;
        if (backup != null && !backup.isEmpty()) {
            UncreatedOrder order = uncreatedOrder;
            if (order != null) {
                order.clearAllAddresses();
                List<AddressBeforeCreating> addresses = new ArrayList<>(1);
                addresses.add((AddressBeforeCreating) addressesBackup.get(0));
                uncreatedOrder.setAddresses(addresses);
            }
            addressesBackup.clear();
        }
    }

    /**
     * Stored under the active order id and vtm key. Without an active order the time is dropped.
     */
    public void sendOrderTimestampStart(String time) {
        CreatedOrder order = getInstance().getActiveOrder();
        if (order != null) {
            String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
            OrderStorage.saveOrderStartTime(String.valueOf(order.getOrderId()), vtmKey, time);
        }
    }

    public boolean canCancelStrict() {
        return getOrderState() != null && CreatedOrder.canUserCancelOrderStrict().contains(getOrderState());
    }

    /**
     * With no active order, an already completed Completable is returned. Otherwise the active
     * order is looked up again when the action runs, so whatever is active then is cancelled.
     */
    public Completable cancelOrderSafely() {
        if (createdOrders.getActive() == null) {
            Logger2.getInstance().debug(OrderProvider.class, "Не удалось удалить заказ, так как его нет");
            return Observable.empty().ignoreElements();
        }
        return Completable.fromAction(() -> abortActiveOrder());
    }

    public String getAddressWarning() {
        return addressWarningMessage;
    }

    public boolean isEmptyAddressAllowed() {
        return AppSettings.isAllowEmptyRequiredAddresses();
    }

    /**
     * Like the other OrderStorage marks here, it needs an active order and a non-empty vtm key,
     * and otherwise does nothing.
     */
    public void markOrderViewed() {
        CreatedOrder order = getActiveOrder();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (order != null && !TextUtils.isEmpty(vtmKey)) {
            OrderStorage.markOrderViewed(String.valueOf(order.getOrderId()), vtmKey);
        }
    }

    /**
     * In single-order mode, a new order is allowed only when none is active. In multi-order mode,
     * it is allowed while the app's own orders stay below the limit. Example: limit 3 with 2
     * orders gives true; with 3 orders, false.
     */
    public boolean canCreateOrder() {
        boolean singleOrderFree = !isMultiOrderEnabled() && getActiveOrder() == null;
        boolean multiOrderFree = isMultiOrderEnabled() && getTaxophoneOrdersCount() < getMaxOrdersCount();
        return singleOrderFree || multiOrderFree;
    }

    /**
     * Counts five optional features: privilege, bonus, friend order, comment and requirements. The
     * options section is available when its setting is on and at least one of them is.
     */
    public boolean isPaymentAvailable() {
        int optionsCount = (canUsePrivilege() ? 1 : 0)
                + (PaymentController.getInstance().isBonusAvailableFlag() ? 1 : 0)
                + (isFriendOrderAllowed() ? 1 : 0)
                + (isCommentAllowed() ? 1 : 0)
                + (RequirementsRepository.getInstance().hasRequirementsForCurrentCrew() ? 1 : 0);
        return isAdditionalOptionsEnabled() && optionsCount >= 1;
    }

    public String getAddressError() {
        return addressErrorMessage;
    }

    public boolean isUnrecognizedAddressAllowed() {
        return AppSettings.isAllowUnrecognizedRequiredAddresses();
    }

    public boolean isNeedRefresh() {
        return needRefresh;
    }

    /**
     * Copies entrance, apartment and comment from source onto address. Each is copied only when
     * its field is enabled and the source value is non-empty, so blank source values don't wipe
     * existing ones. The comment is copied when either field is enabled. address is changed in
     * place and returned; an empty address is returned untouched.
     */
    public AddressBeforeCreating copyAddressDetails(AddressBeforeCreating address, AddressBeforeCreating source) {
        if (address != null && source != null && !address.isEmptyAddress()) {
            if (isEntranceFieldTypeTwoEnabled() && source.getEntranceNumber() != null
                    && !source.getEntranceNumber().isEmpty()) {
                address.setEntranceNumber(source.getEntranceNumber());
            }
            if (isApartmentFieldEnabled() && source.getApartmentNumber() != null
                    && !source.getApartmentNumber().isEmpty()) {
                address.setApartmentNumber(source.getApartmentNumber());
            }
            if ((isEntranceFieldTypeTwoEnabled() || isApartmentFieldEnabled()) && source.getComment() != null
                    && !source.getComment().isEmpty()) {
                address.setComment(source.getComment());
            }
        }
        return address;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * All of these must hold: an active order, a non-empty cached crew type list that isn't only
     * hidden types, order editing enabled, and a state that allows crew type edits.
     */
    public boolean canEditCrewType() {
        CreatedOrder order = getActiveOrder();
        ListCrewTypes types = CrewTypesCache.getInstance().getCachedCrewTypes();
        List<CrewType> crewTypes;
        if (types != null) {
            crewTypes = types.getCrewTypes();
        } else {
            crewTypes = null;
        }
        return order != null && crewTypes != null && !crewTypes.isEmpty()
                && !CrewTypesCache.getInstance().hasOnlyHiddenTypes() && AppSettings.isUseUpdateOrder()
                && CreatedOrder.canUserEditCrewType().contains(order.getState());
    }

    /**
     * Makes a new random id on every call; clearGuid sets it back to null.
     */
    public void generateGuid() {
        if (uncreatedOrder != null) {
            UUID uuid = UUID.randomUUID();
            uncreatedOrder.setCurrentGuid(uuid);
        }
    }

    /**
     * 0 when no order with a positive id is active.
     */
    public long getLastMessageId() {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0L) {
            String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
            return chatManager.getLastMessageId(order.getOrderId(), vtmKey);
        }
        return 0L;
    }

    public boolean isPreOrderEnabled() {
        return AppSettings.isUsePriorOrders();
    }

    public boolean hasStops() {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            return order.isStopsExists();
        }
        return false;
    }

    /**
     * Returns "" without an active order or assigned crew; otherwise the assigned crew's platform
     * id.
     */
    public String getPlatformCrewId() {
        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return "";
        }
        CrewInfo assignedCrew = order.getAssignedCrew();
        if (assignedCrew == null) {
            return "";
        }
        return assignedCrew.getPlatformCrewId();
    }

    public void setPassengerName(String name) {
        uncreatedOrder.setPassengerName(name);
    }

    /**
     * Editable only in "new" or "driver_refused", and only while isApiVersionOk is false. That
     * excludes a new prior order that already has a crew on API 1.12 or later.
     */
    public boolean canEditOrderState() {
        CreatedOrder order = getActiveOrder();
        boolean canEdit = false;
        if (order != null) {
            String state = order.getState();
            if (state != null && !isApiVersionOk() && (state.equals("new") || state.equals("driver_refused"))) {
                canEdit = true;
            }
        }
        return canEdit;
    }

    /**
     * String.valueOf of a long is never empty, and no active order gives "0", so only the vtm key
     * really guards the lookup.
     */
    public String getOrderKey() {
        String orderId = String.valueOf(getActiveOrderId());
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (!orderId.isEmpty() && vtmKey != null && !vtmKey.isEmpty()) {
            return orderManager.getAcceleration(orderId, vtmKey);
        }
        return null;
    }

    public String getOrderState() {
        return lastOrderState;
    }

    public boolean isAdditionalOptionsEnabled() {
        return AppSettings.isAdditionalOptionsEnabled();
    }

    /**
     * Checks the departure, the destination and each stop, fills addressErrorMessage with the
     * failing labels, and points the draft's address index at the address to fix. Returns true
     * only when all three checks pass.
     */
    public boolean validateAddresses() {
        boolean emptyAllowed = isEmptyAddressAllowed();
        boolean unrecognizedAllowed = isUnrecognizedAddressAllowed();
        boolean unrecognizedDestinationAllowed = isUnrecognizedDestinationAllowed();
        boolean destinationRequired = PaymentController.getInstance().isDestinationRequired();
        AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();
        AddressBeforeCreating destinationAddress = uncreatedOrder.getDestinationAddress();
        CrewType type = CrewTypesCache.getInstance().getSelectedCrewType();
        boolean isDelivery = type != null && type.isDeliveryType();
        boolean departureValid = isDepartureValid(emptyAllowed, unrecognizedAllowed, departureAddress);
        boolean destinationValid = isAddressValid(emptyAllowed, unrecognizedAllowed, unrecognizedDestinationAllowed,
                destinationAddress);
        UncreatedOrder order = getUncreatedOrder();
        boolean stopsValid = true;
        int invalidStopIndex = -1;
        List<AddressBeforeCreating> stopsAddress;
        // Stops are checked only while the destination passes. The loop ends at the first failing
        // stop and remembers its index.
        if (order != null && !(stopsAddress = order.getStopsAddress()).isEmpty()) {
            int size = stopsAddress.size();
            for (int index = 0; index < size; index++) {
                AddressBeforeCreating stop = stopsAddress.get(index);
                if (destinationValid) {
                    // Each stop goes through the same rules as the destination.
                    stopsValid = isAddressValid(emptyAllowed, unrecognizedAllowed, unrecognizedDestinationAllowed, stop);
                    if (!stopsValid) {
                        invalidStopIndex = index;
                        break;
                    }
                }
            }
        }
        // Applied after the stops. When a destination is required and the crew type isn't
        // delivery, a missing, unrecognized or untitled destination fails; how the stops were
        // judged does not change.
        if ((destinationAddress == null || !destinationAddress.withCoordinates()
                || TextUtils.isEmpty(destinationAddress.getTitle())) && destinationRequired && !isDelivery) {
            destinationValid = false;
        }
        Context context = TaxophoneApplication.instance();
        addressErrorMessage = "";
        if (!departureValid) {
            addressErrorMessage = addressErrorMessage + context.getString(R.string.departure_address_lable);
            if (!destinationValid) {
                addressErrorMessage = addressErrorMessage + "\n";
            }
            // The address index ends on the last failure set. The departure comes first, then a
            // failing stop (its message gets index + 1), then the arrival only when no stop
            // failed.
            setAddressIndex(AddressIndex.DEPARTURE);
        }
        if (invalidStopIndex > -1) {
            addressErrorMessage = addressErrorMessage
                    + context.getString(R.string.stop_address_err_msg, invalidStopIndex + 1);
            setAddressIndex(new AddressIndex(invalidStopIndex));
        }
        if (!destinationValid) {
            addressErrorMessage = addressErrorMessage + context.getString(R.string.arrival_address_lable);
            if (invalidStopIndex > -1) {
                addressErrorMessage = addressErrorMessage + "\n";
            } else {
                setAddressIndex(AddressIndex.ARRIVAL);
            }
        }
        return departureValid && destinationValid && stopsValid;
    }

    /**
     * Stores the requirements JSON through orderManager.saveAcceleration under the active order id
     * and vtm key. handleRequirements feeds it the filtered request array.
     */
    public void updateRequirements(String requirements) {
        String orderId = String.valueOf(getActiveOrderId());
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (!orderId.isEmpty() && vtmKey != null && !vtmKey.isEmpty()) {
            orderManager.saveAcceleration(requirements, orderId, vtmKey);
        }
    }

    public void markOrderRatingShown() {
        CreatedOrder order = getActiveOrder();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (order != null && !TextUtils.isEmpty(vtmKey)) {
            OrderStorage.markOrderRatingShown(String.valueOf(order.getOrderId()), vtmKey);
        }
    }

    public boolean isOrderEditingEnabled() {
        return AppSettings.isUseUpdateOrder();
    }

    public PublishSubject getRequirementsSubject() {
        return requirementsSubject;
    }

    public long getMaxDriverReadMessageId() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            return order.getMaxDriverReadMessageId();
        }
        return -1L;
    }

    public boolean isCrewTypeAllowed(CrewType type) {
        return crewTypeFilter.isAuctionAvailable(type);
    }

    /**
     * Needs isApiVersionOk2, which covers a new non-prior order with a suggested crew on API 1.12
     * or later, plus a suggested crew whose coordinates are both non-zero.
     */
    public boolean hasSuggestedCrewPosition() {
        CreatedOrder order = getActiveOrder();
        return isApiVersionOk2() && order != null && order.getSuggestedCrew() != null
                && order.getSuggestedCrew().getLatitude() != 0.0 && order.getSuggestedCrew().getLongitude() != 0.0;
    }

    public void setPhoneToDial(String phone) {
        uncreatedOrder.setPhoneToDial(phone);
    }

    public boolean canEditOrder() {
        CreatedOrder order = getActiveOrder();
        return order != null && AppSettings.isUseUpdateOrder()
                && CreatedOrder.canUserEditOrder().contains(order.getState());
    }

    public AddressIndex getAddressIndexToCorrect() {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            return order.getAddressIndexToCorrect();
        }
        return null;
    }

    public int getRepeatDelay() {
        return AppSettings.getRepeatDelay();
    }

    public boolean isCostEditable(CrewType type) {
        return crewTypeFilter.isAuctionSelectable(type);
    }

    public boolean isCrewSuggested() {
        CreatedOrder order = getActiveOrder();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (order != null && !TextUtils.isEmpty(vtmKey)) {
            return OrderStorage.isCrewSuggested(String.valueOf(order.getOrderId()), vtmKey);
        }
        return false;
    }

    public void setPreCostRequested(boolean requested) {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            order.setPreCostRequested(requested);
        }
    }

    public boolean canEditOrderPoints() {
        CreatedOrder order = getActiveOrder();
        return order != null && AppSettings.isUseUpdateOrder()
                && CreatedOrder.canUserEditOrderPoints().contains(order.getState());
    }

    /**
     * Returns the draft's list when it has entries. Otherwise it returns copies of the active
     * order's addresses that have coordinates, and failing that, null.
     */
    public List getAddressesForOrder() {
        // Проверяем адреса в uncreatedOrder
        UncreatedOrder order = uncreatedOrder;
        if (order != null && order.getAddresses() != null && !uncreatedOrder.getAddresses().isEmpty()) {
            return uncreatedOrder.getAddresses();
        }

        // Если uncreatedOrder пуст, проверяем адреса в createdOrder
        CreatedOrder activeOrder = getActiveOrder();
        if (activeOrder != null) {
            List<AddressAfterCreating> addresses = activeOrder.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                List list = new ArrayList<>();
                for (AddressAfterCreating address : addresses) {
                    if (address != null && address.withCoordinates()) {
                        // Создаем копию адреса
                        list.add(new AddressBeforeCreating(address));
                    }
                }
                return list;
            }
        }
        return null;
    }

    public int getAuctionLimit() {
        return AppSettings.getMinTimeLimitForPriorOrder();
    }

    public boolean isAuctionCheckAvailable() {
        return crewTypeFilter.isAuctionActive();
    }

    public boolean isMultiOrderMode() {
        return isMultiOrderMode;
    }

    /**
     * No-op without a draft. The subjects belong to this object, so they are passed in along with
     * the info.
     */
    public void setPreliminaryInfo(OrderPreliminaryInfo info) {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            order.setPreliminaryInfo(info, preliminaryInfoSubject, priceSubject);
        }
    }

    public boolean canEditPayments() {
        CreatedOrder order = getActiveOrder();
        boolean canEdit = false;
        if (order != null) {
            String state = order.getState();
            if (state != null && AppSettings.isUseUpdateOrder()
                    && CreatedOrder.canUserEditPayments().contains(state) && order.isOrderOwner()) {
                canEdit = true;
            }
        }
        return canEdit;
    }

    /**
     * Read from the current draft object, which resetState, setUncreatedOrder and restoreTemplate
     * replace. A subscription therefore belongs to the draft that existed when it was made.
     */
    public PublishProcessor getAddressesChangeSubject() {
        return uncreatedOrder.getAddressesChangeSubject();
    }

    public int getMaxOrdersCount() {
        return AppSettings.getSimultaneousOrdersLimit();
    }

    /**
     * Requires auction mode, loaded client info, a selected crew type and a preliminary cost. Both
     * the client and the crew type must also be allowed auction orders.
     */
    public boolean isAuctionAvailable() {
        boolean auctionMode = isAuctionMode();
        boolean available = false;
        if (auctionMode) {
            ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
            CrewType type = CrewTypesCache.getInstance().getSelectedCrewType();
            OrderPreliminaryInfo preliminaryInfo = getInstance().getPreliminaryInfo();
            if (info != null && type != null && preliminaryInfo != null && info.canUseAuctionOrders()
                    && type.canUseAuctionOrders()) {
                available = true;
            }
        }
        return available;
    }

    public boolean isPreCostReady() {
        return isPreCostReady;
    }

    public void saveOrderNote(String note) {
        CreatedOrder order = getInstance().getActiveOrder();
        if (order != null) {
            String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
            OrderStorage.saveOrderNote(note, String.valueOf(order.getOrderId()), vtmKey);
        }
    }

    public void setChatVisible(boolean visible) {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0L) {
            String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
            chatManager.setChatVisible(order.getOrderId(), vtmKey, visible);
        }
    }

    public boolean canOpenOrderDetail() {
        CreatedOrder order = getActiveOrder();
        return order != null && CreatedOrder.canUserOpenOrderDetail().contains(order.getState());
    }

    public MapGeoPosition[] getActiveOrderTrack() {
        if (getActiveOrder() != null) {
            return getActiveOrder().getTrack();
        }
        return null;
    }

    /**
     * Auction tariff choice type 1 means auction mode; any other value does not.
     */
    public boolean isAuctionMode() {
        return AppSettings.getAuctionTariffChoiceType() == 1;
    }

    public boolean hasActiveOrder() {
        return createdOrders.getActive() != null;
    }

    public void markMessageRead(long messageId) {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0L) {
            String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
            chatManager.markMessageRead(messageId, order.getOrderId(), vtmKey);
        }
    }

    public void setFeedbackRequired(boolean required) {
        isFeedbackRequired = required;
    }

    /**
     * The token is read now, when the Single is built, not when it is subscribed.
     */
    public Single<Boolean> requestAuctionPriceAsync(AuctionRequestParam param) {
        String token = AuthManager.getInstance().getAccessToken();
        return Single.fromCallable(() -> requestAuctionPrice(token, param));
    }

    public double getCrewCost(double cost, CrewType type) {
        return crewTypeFilter.getAuctionCost(cost, type);
    }

    public long getOrderSavedTime() {
        CreatedOrder order = getActiveOrder();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (order != null && !TextUtils.isEmpty(vtmKey)) {
            return OrderStorage.getOrderSavedTime(String.valueOf(order.getOrderId()), vtmKey);
        }
        return 0L;
    }

    public boolean isNewNowOrder() {
        CreatedOrder order = getActiveOrder();
        return order != null && order.getState() != null && order.getState().equals("new") && !order.isPrior();
    }

    public boolean isActiveOrderEnded() {
        return createdOrders.getActive() != null && createdOrders.getActive().isOrderEnds();
    }

    public void markMessageDelivered(long messageId) {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0L) {
            String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
            chatManager.markMessageDelivered(messageId, order.getOrderId(), vtmKey);
        }
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    /**
     * Same guard as cancelOrderSafely; the active order is read when the action runs.
     */
    public Completable cancelOrderAction() {
        if (createdOrders.getActive() == null) {
            Logger2.getInstance().debug(OrderProvider.class, "Не удалось удалить заказ, так как его нет");
            return Observable.empty().ignoreElements();
        }
        return Completable.fromAction(() -> cancelActiveOrder());
    }

    public int getAuctionTimeout() {
        return AppSettings.getPriorOrderDaysBeforeLimit();
    }

    public String getComment() {
        return uncreatedOrder.getComment();
    }

    public boolean hasNearbyCrews() {
        List crews = CrewsManager.getInstance().getNearbyCrews();
        return crews != null && !crews.isEmpty();
    }

    public boolean isActiveOrderInProgress() {
        return createdOrders.getActive() != null && !createdOrders.getActive().isOrderEnds();
    }

    public void saveOrderCost(long orderId, double cost) {
        OrderStorage.saveOrderCost(String.valueOf(orderId), cost);
    }

    public void setCurrentRating(int currentRating) {
        this.currentRating = currentRating;
    }

    /**
     * Copies the selected-feedback flag onto every attribute with the same requirement id, on
     * either the UpdatedOrder or the active order. Requirements not usable for feedback are
     * ignored, and the same list object is set back.
     */
    public void updateFeedbackSelection(Requirement requirement, boolean forUpdatedOrder) {
        if (forUpdatedOrder) {
            if (updatedOrder != null && requirement != null && requirement.isCanUseForFeedback()) {
                List<Requirement> finishOrderAnswersAttrs = updatedOrder.getFinishOrderAnswersAttrs();
                if (finishOrderAnswersAttrs != null) {
                    for (Requirement attribute : finishOrderAnswersAttrs) {
                        if (attribute != null && attribute.getRequirementId() == requirement.getRequirementId()) {
                            attribute.setSelectedFeedback(requirement.isSelectedFeedback());
                        }
                    }
                }
                updatedOrder.setFinishOrderAnswersAttrs(finishOrderAnswersAttrs);
            }
        } else {
            CreatedOrder order = getActiveOrder();
            if (order != null && requirement != null && requirement.isCanUseForFeedback()) {
                List<Requirement> finishOrderAnswersAttrs = order.getFinishOrderAnswersAttrs();
                if (finishOrderAnswersAttrs != null) {
                    for (Requirement attribute : finishOrderAnswersAttrs) {
                        if (attribute != null && attribute.getRequirementId() == requirement.getRequirementId()) {
                            attribute.setSelectedFeedback(requirement.isSelectedFeedback());
                        }
                    }
                }
                order.setFinishOrderAnswersAttrs(finishOrderAnswersAttrs);
            }
        }
    }

    /**
     * The method reference fixes the current orderRetriever when the Single is built, so a later
     * resetState doesn't change which instance runs. A true result puts the draft's selected crew
     * onto the active order.
     */
    public Single<Boolean> setCrewAsync() {
        return Single.fromCallable(orderRetriever::assignCrewToOrder).doOnSuccess(result -> applySelectedCrew(result));
    }

    /**
     * Returns "" without an active order; updateActiveOrder treats null or "" as not yet stored.
     */
    public String getOrderStartTime() {
        CreatedOrder order = getInstance().getActiveOrder();
        if (order != null) {
            String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
            return OrderStorage.getOrderStartTime(String.valueOf(order.getOrderId()), vtmKey);
        }
        return "";
    }

    /**
     * False until a state has arrived.
     */
    public boolean isOrderNotFinished() {
        String state = lastOrderState;
        if (state != null) {
            return !state.equals("finished");
        }
        return false;
    }

    public boolean hasOrders() {
        return createdOrders.getOrders().size() != 0;
    }

    public void saveRefusedCrew(CrewInfo crew) {
        if (getActiveOrder() != null) {
            getActiveOrder().saveRefusedCrew(crew);
        }
    }

    public void setSelectedCrew(CrewInfo crew) {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            order.setSelectedCrew(crew);
        }
    }

    public void resetOrderCache() {
        CreatedOrder order = getActiveOrder();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (order != null && !TextUtils.isEmpty(vtmKey)) {
            OrderStorage.resetOrderCache(String.valueOf(order.getOrderId()), vtmKey);
        }
    }

    public Single<List<ChatMessage>> loadMessagesAsync(long orderId) {
        String token = AuthManager.getInstance().getAccessToken();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        return Single.fromCallable(() -> loadMessages(token, vtmKey, orderId));
    }

    /**
     * The active order is fixed when the Single is built. Without one, the Single fails with an
     * IOException.
     */
    public Single<String> loadOrderReceiptAsync() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            return Single.fromCallable(() -> loadOrderReceipt(order));
        }
        return Single.error(new IOException("request error"));
    }

    public boolean hasOrdersList() {
        return getOrders() != null && !getOrders().isEmpty();
    }

    public boolean isSingleOrder() {
        return createdOrders.getOrders().size() == 1;
    }

    public void setCrewSearching(boolean searching) {
        this.isCrewSearching = searching;
    }

    /**
     * The id string is never empty, so only the vtm key is really checked.
     */
    public void resetOrderCache(long orderId, String vtmKey) {
        String id = String.valueOf(orderId);
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(vtmKey)) {
            OrderStorage.resetOrderCache(id, vtmKey);
        }
    }

    /**
     * 100 is the fallback limit when no ChatManager is held.
     */
    public int getMessagesLimit() {
        ChatManager manager = this.chatManager;
        if (manager != null) {
            return manager.getMessagesLimit();
        }
        return 100;
    }

    /**
     * Created lazily, so callers always get an object. resetCrewDialog and resetState drop it, and
     * the next call starts a fresh one.
     */
    public OrderState getOrderDialog() {
        if (orderDialogHolder == null) {
            orderDialogHolder = new OrderState();
        }
        return orderDialogHolder;
    }

    public boolean isCrewReachedDeparturePoint() {
        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return false;
        }
        String state = order.getState();
        return !TextUtils.isEmpty(state) && CreatedOrder.isCrewReachedDeparturePoint().contains(state);
    }

    /**
     * False when either order is missing, so a first update never counts as a track change.
     */
    public boolean isTrackChanged(CreatedOrder previousOrder, CreatedOrder order) {
        if (previousOrder != null && order != null) {
            return OrderChangeChecker.isTrackChanged(previousOrder, order);
        }
        return false;
    }

    /**
     * Saves the draft, crew type, selected requirements and payment choices as a template. This
     * happens only when some order exists and the crew type isn't isJaldaTo. restoreTemplate reads
     * them back.
     */
    public void saveTemplate() {
        if (createdOrders.getOrders().size() > 0) {
            CrewType type = CrewTypesCache.getInstance().getSelectedCrewType();
            if (type != null && !type.isJaldaTo()) {
                UncreatedOrderTemplate.getInstance().setOrder(uncreatedOrder).setCrewType(type)
                        .setSelectedRequirements(RequirementsRepository.getInstance().getCrewRequirements(type, false, true))
                        .setPaymentType(PaymentController.getInstance().getPaymentOptions().getCurrentPaymentType())
                        .setSelectedCardId(PaymentController.getInstance().getPaymentOptions().getUseCard())
                        .setUseBonus(PaymentController.getInstance().getPaymentOptions().useBonus());
            }
        }
    }

    public void setSpecifiedLocation(Location location) {
        if (getActiveOrder() != null) {
            getActiveOrder().setSpecifiedLocation(location);
        }
    }

    /** Preliminary costs are requested from the server (the company's cost calculation is on). */
    public boolean isFlagEight() {
        return isPreliminaryCostEnabled();
    }

    /** The departure has been found on the map (it has coordinates). */
    public boolean isAddressDetermined() {
        AddressBeforeCreating departure = getDepartureAddress();
        return departure != null && departure.withCoordinates();
    }

    /** Whether the client is signed in, read when subscribed. */
    public Flowable<Boolean> getAuthorizationFlowable() {
        return Flowable.fromCallable(() -> AuthManager.getInstance().hasToken());
    }

    /** The route of the order being made has been loaded. */
    public boolean isRouteReady() {
        return routeLoaded;
    }

    public boolean hasCurrentLocationAddress() {
        AddressBeforeCreating departure = getDepartureAddress();
        return departure != null && departure.isByLocationAddress();
    }

    /** An address of the draft is being picked by moving the map. */
    public boolean isMapSelectionActive() {
        return getAddressIndexToCorrect() != null;
    }

    /** The pin picks addresses, which it doesn't for buses. */
    public boolean isPinSelectionEnabled() {
        return !CrewTypesCache.getInstance().isBusesSelected();
    }

    /** The stop being picked, or -1 when it is the departure, the arrival or nothing. */
    public int getSelectedDestinationIndex() {
        AddressIndex index = getAddressIndexToCorrect();
        return index != null && index.getValue() >= 0 ? index.getValue() : -1;
    }

    /** The main screen hands the order on to the crew selection (not as a quick order). */
    public void setOrderPrepared(boolean orderPrepared) {
        this.orderPrepared = orderPrepared;
    }

    public void setQuickOrder(boolean quickOrder) {
        this.quickOrder = quickOrder;
    }

    public void setWaitingForOrder(boolean waitingForOrder) {
        this.waitingForOrder = waitingForOrder;
    }

    /**
     * Written only by their setters; no member reads them.
     */
    private boolean orderPrepared;
    private boolean quickOrder;
    private boolean waitingForOrder;

    public void resetOrderLocation() {
        CreatedOrder order = getActiveOrder();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (order != null && !TextUtils.isEmpty(vtmKey)) {
            OrderStorage.resetOrderLocation(String.valueOf(order.getOrderId()), vtmKey);
        }
    }

    /**
     * On success the url is kept in agreementUrl for getFileURI and getGeoStream. The token is
     * read when the Single is built.
     */
    public Single<String> loadOrderTextAsync(long orderId) {
        String token = AuthManager.getInstance().getAccessToken();
        return Single.fromCallable(() -> loadOrderText(token, orderId)).doOnSuccess(url -> agreementUrl = url);
    }

    public boolean isCrewRefused(CrewInfo crew) {
        if (getActiveOrder() != null) {
            return getActiveOrder().isCrewRefused(crew);
        }
        return false;
    }

    public boolean isSameTrack(MapGeoPosition[] track, MapGeoPosition[] otherTrack) {
        return OrderChangeChecker.isSameTrack(track, otherTrack);
    }

    /**
     * Flowable.fromCallable defers the blocking call until subscription.
     */
    public Flowable<Boolean> sendRatingWithAttributesAsync(List attributes, int rating, String text, long orderId, String key) {
        return Flowable.fromCallable(() -> sendRatingWithAttributes(attributes, rating, text, orderId, key));
    }

    public void markOrderFeedbackSent() {
        CreatedOrder order = getActiveOrder();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (order != null && !TextUtils.isEmpty(vtmKey)) {
            OrderStorage.markOrderFeedbackSent(String.valueOf(order.getOrderId()), vtmKey);
        }
    }

    public void resetOrderLocation(long orderId, String vtmKey) {
        String id = String.valueOf(orderId);
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(vtmKey)) {
            OrderStorage.resetOrderLocation(id, vtmKey);
        }
    }

    public int getRatingLimit() {
        return AppSettings.getRatingLimit();
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public boolean hasSelectedCrew() {
        UncreatedOrder order = uncreatedOrder;
        return order != null && order.getSelectedCrew() != null;
    }

    /**
     * Without an active order this checks for the id "0" in the stored list.
     */
    public boolean isOrderCached() {
        return OrderStorage.getOrderIdList().contains(String.valueOf(getActiveOrderId()));
    }

    public Single<Boolean> sendChatMessageAsync(ChatMessage message) {
        String token = AuthManager.getInstance().getAccessToken();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        return Single.fromCallable(() -> sendChatMessage(token, vtmKey, message));
    }

    public void setMultiOrderMode(boolean multiOrderMode) {
        this.isMultiOrderMode = multiOrderMode;
    }

    public void resetOrderCrew() {
        CreatedOrder order = getInstance().getActiveOrder();
        if (order != null) {
            String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
            OrderStorage.resetOrderCrew(String.valueOf(order.getOrderId()), vtmKey);
        }
    }

    public ClientInfo getActiveClient() {
        CreatedOrder active = createdOrders.getActive();
        if (active != null) {
            return active.getClientFromOrder();
        }
        return null;
    }

    /**
     * The cost saved by saveOrderCost for the active order, or 0.0.
     */
    public double getOrderCost() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            return getOrderCost(order.getOrderId());
        }
        return 0.0;
    }

    public boolean isCrewUnavailable() {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            return order.isCrewUnavailableError();
        }
        return false;
    }

    public boolean isCostChangeAllowed() {
        return AppSettings.isAuctionRaiseEnabled();
    }

    public Single<Boolean> sendChatMessageForOrder(ChatMessage message, long orderId, String vtmKey) {
        String token = AuthManager.getInstance().getAccessToken();
        return Single.fromCallable(() -> sendChatMessageWithId(token, vtmKey, message, orderId));
    }

    public void setPreCostReady(boolean preCostReady) {
        this.isPreCostReady = preCostReady;
    }

    public void resetOrderCrew(long orderId, String vtmKey) {
        OrderStorage.resetOrderCrew(String.valueOf(orderId), vtmKey);
    }

    /**
     * 0.0 when no vtm key is selected.
     */
    public double getOrderCost(long orderId) {
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (vtmKey != null) {
            return OrderStorage.getOrderCost(String.valueOf(orderId), vtmKey);
        }
        return 0.0;
    }

    public boolean isCostRaiseAllowed(CrewType type) {
        return crewTypeFilter.isAuctionAllowed(type);
    }

    public boolean isAuctionRaiseEnabled() {
        return AppSettings.isAuctionRaiseEnabled();
    }

    public Flowable<Boolean> sendRatingAsync(int rating, String text) {
        return Flowable.fromCallable(() -> sendRating(rating, text));
    }

    public void setTrackString(String trackString) {
        this.trackString = trackString;
    }

    public void destroyTemplate() {
        UncreatedOrderTemplate.getInstance().destroy();
    }

    public String getPassengerName() {
        return uncreatedOrder.getPassengerName();
    }

    public boolean hasMultipleAddresses() {
        CreatedOrder order = getActiveOrder();
        boolean multiple = false;
        if (order != null) {
            List<AddressAfterCreating> addresses = order.getAddresses();
            if (addresses != null && addresses.size() > 1) {
                multiple = true;
            }
        }
        return multiple;
    }

    public boolean isWaitingConfirmEnabled() {
        return AppSettings.isWaitingConfirmEnabled();
    }

    /**
     * Blocking call on the caller's thread, sent with no attributes and the key "usual".
     */
    public boolean sendRatingForOrder(int rating, String text, long orderId) throws IOException {
        return OrderFeedbackApi.sendRatingWithAttributes(new ArrayList<>(), rating, text, orderId, "usual");
    }

    public void setUncreatedOrder(UncreatedOrder order) {
        uncreatedOrder = order;
    }

    public void clearActiveOrder() {
        createdOrders.clearActive();
    }

    public Location getCorrectedLocation() {
        if (getActiveOrder() != null) {
            return getActiveOrder().getCorrectedLocation();
        }
        return null;
    }

    /**
     * Steps run in this order: the response becomes the new active order, its car photo is
     * requested, then the state change is tracked against lastOrderState. RxJava 2 rejects null
     * from map, so a null result from updateActiveOrder ends the stream with an error.
     */
    public Flowable<CreatedOrder> observeOrderState() {
        return OrderStateFetcher.pollOrderState()
                .map(response -> updateActiveOrder((OrderForStateResponse) response))
                .doOnNext(order -> loadCarPhoto((CreatedOrder) order))
                .doOnNext(order -> handleOrderState((CreatedOrder) order));
    }

    public boolean isAddressCheckEnabled() {
        return AppSettings.isNotifySourceAddressNotRecognized();
    }

    /**
     * Keeps the link of a finished order under the selected service, for the order history.
     */
    public void sendLocation(String orderId) {
        if (!TextUtils.isEmpty(orderId)) {
            OrderStorage.saveOrderLink(orderId, VtmSelector.getInstance().getSelectedVtmKey());
        }
    }

    /**
     * Forgets the stored state of the active order once it is over.
     */
    public void sendOrderStatusAsync() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            removeOrderState(order.getOrderId());
        }
    }

    /**
     * Takes the active order off the stored ids, so it is not loaded again.
     */
    public void sendOrderProgress() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            removeOrderId(order.getOrderId());
        }
    }

    /**
     * Takes the active order off the orders kept for later.
     */
    public void sendOrderFinish2() {
        removeOrderLater();
    }

    /**
     * Sends the order drafted on the screen: the creation request with its saved addresses.
     */
    public Single<OrderForCreatingResponse> loadOrderFirst() {
        return createOrder();
    }

    /**
     * The auction's outcome: the first state of the active order that has a crew, or that ends an
     * auction order, tells whether a driver took it (an order that is no auction fails no auction).
     */
    public Single<Boolean> getAuctionStream() {
        // Each subscription starts its own polling through observeOrderState, which also updates
        // the active order. firstOrError fails if polling completes before a matching state
        // arrives.
        return observeOrderState()
                .filter(order -> order.isCrewAssigned() || order.isAuction() && (order.isStateCancelled() || order.isOrderEnds()))
                .firstOrError()
                .map(CreatedOrder::isCrewAssigned);
    }

    /**
     * Minutes a new order waits for a crew before the acceleration dialog is offered; 0 offers none.
     */
    public int getAccelerationDialogTimeout() {
        return AppSettings.getCarSearchAccelerationDialogTimeout();
    }

    /**
     * Tells the driver that the client is coming out.
     */
    public Completable notifyDriverAsync(long orderId) {
        return Completable.fromAction(() -> orderManager.notifyDriver(orderId));
    }

    /** The client finishes the active order himself; it is then kept as confirmed. */
    public Completable confirmOrderAsync() {
        CreatedOrder order = getActiveOrder();
        // The active order is captured when the Completable is built. setOrderConfirmed, in
        // contrast, looks up the active order when the action runs.
        return Completable.fromAction(() -> {
            orderManager.confirmOrder(order);
            setOrderConfirmed(true);
        });
    }

    public boolean isUsePenalty() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            return order.isUsePenalty();
        }
        return false;
    }

    public void setActiveOrder(long orderId) {
        // getActiveClientId runs before setActive, so it takes the client of the previously active
        // order, or the logged-in client.
        createdOrders.setActive(orderId, getActiveClientId(), buildAfterCreatingAddresses());
        handleOrderState(createdOrders.getActive()); // the listed order's state is the last one known
        notifyDriverById(orderId);
        ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();
        if (createdOrders.getActive() != null) {
            int clientId = createdOrders.getActive().getClientId();
            // A cached entry for the order's client becomes the current client info.
            if (clientInfoManager.isClientCached(clientId)) {
                ClientInfo info = clientInfoManager.getClientById(clientId);
                if (info != null) {
                    clientInfoManager.saveClientInfo(info);
                }
            }
        }
    }

    /**
     * Restores a saved draft and its choices; nothing happens without one. Individual clients get
     * bonus use and payment type back, with the card id only for "card" with a non-empty id.
     * Entity clients on a cashless account get "cashless". Otherwise "cash", "card" (with its card
     * id) and "gPay" are restored, and any other type returns early, leaving the payment type as
     * it was.
     */
    public void restoreTemplate() {
        UncreatedOrder order = UncreatedOrderTemplate.getInstance().getOrder();
        if (order != null) {
            uncreatedOrder = order;
            ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
            CrewTypesCache.getInstance().selectCrewType(UncreatedOrderTemplate.getInstance().getCrewType());
            RequirementsRepository.getInstance()
                    .markRequirements(UncreatedOrderTemplate.getInstance().getSelectedRequirements());
            if (info != null && info.isIndividualClientType()) {
                PaymentController.getInstance().getPaymentOptions()
                        .setUseBonus(UncreatedOrderTemplate.getInstance().useBonus());
            }
            if (info != null && info.isIndividualClientType()) {
                String paymentType = UncreatedOrderTemplate.getInstance().getPaymentType();
                PaymentController.getInstance().getPaymentOptions().setCurrentPaymentType(paymentType);
                String selectedCardId = UncreatedOrderTemplate.getInstance().getSelectedCardId();
                if ("card".equals(paymentType) && !TextUtils.isEmpty(selectedCardId)) {
                    PaymentController.getInstance().getPaymentOptions().setUseCard(selectedCardId);
                }
            } else if (info != null && info.isEntityClientType()) {
                String paymentType = UncreatedOrderTemplate.getInstance().getPaymentType();
                if (!PaymentController.getInstance().isCashlessAccount()) {
                    // "cash" goes straight to setCurrentPaymentType; "card" first restores the
                    // card id.
                    if (!paymentType.equals("cash")) {
                        if (paymentType.equals("card")) {
                            String selectedCardId = UncreatedOrderTemplate.getInstance().getSelectedCardId();
                            PaymentController.getInstance().getPaymentOptions().setUseCard(selectedCardId);
                        } else if (!paymentType.equals("gPay")) {
                            return;
                        }
                    }
                    PaymentController.getInstance().getPaymentOptions().setCurrentPaymentType(paymentType);
                } else {
                    PaymentController.getInstance().getPaymentOptions().setCurrentPaymentType("cashless");
                }
            }
        }
    }

    /**
     * Appends copies of the draft's addresses to the backup, then clears the draft's addresses
     * whatever the backup held. The preliminary route is dropped and the info is pushed on
     * preliminaryInfoSubject, so listeners see that the route is gone.
     */
    public void saveAddressBackup() {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            if (order.getAddresses() != null && !uncreatedOrder.getAddresses().isEmpty()) {
                if (addressesBackup == null) {
                    addressesBackup = new ArrayList<>();
                }
                for (AddressBeforeCreating address : uncreatedOrder.getAddresses()) {
                    if (address != null) {
                        addressesBackup.add(AddressBeforeCreating.copyFrom(address));
                    }
                }
            }
            uncreatedOrder.clearAllAddresses();
            OrderPreliminaryInfo preliminaryInfo = uncreatedOrder.getPreliminaryInfo();
            if (preliminaryInfo != null) {
                preliminaryInfo.setRoute(null);
                uncreatedOrder.setPreliminaryInfo(preliminaryInfo);
                preliminaryInfoSubject.onNext(preliminaryInfo);
            }
        }
    }

    public CreatedOrder getActiveOrder() {
        return createdOrders.getActive();
    }

    public String getPhoneToDial() {
        return uncreatedOrder.getPhoneToDial();
    }

    public boolean isDriverRefused() {
        CreatedOrder order = getActiveOrder();
        return order != null && order.getState() != null && order.getState().equals("driver_refused");
    }

    public boolean canUserCancel() {
        return getOrderState() != null && CreatedOrder.userCanCancelOrderStates().contains(getOrderState());
    }

    public Single<String> requestSessionAsync() {
        return Single.fromCallable(OrderSupport::requestSession);
    }

    public void setAddress(int index, AddressBeforeCreating address) {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            order.setAddress(index, address);
        }
    }

    public void sendOrderLater() {
        if (createdOrders.getActive() == null) {
            return;
        }
        OrderStorage.saveOrderLater(createdOrders.getActive().getOrderId());
    }

    public Single<Boolean> requestAuctionAsync(AuctionRequestParam param) {
        String token = AuthManager.getInstance().getAccessToken();
        return Single.fromCallable(() -> requestAuction(token, param));
    }

    public void clearGuid() {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            order.setCurrentGuid(null);
        }
    }

    /**
     * Builds the cost request from the UpdatedOrder instead of the draft, without a route and
     * without the bonus flag. The order is passed along so the calculator can use it. A null order
     * falls back to the draft's cost.
     */
    public Single<OrderPreliminaryInfo> calculateUpdatedOrderCost(UpdatedOrder order) {
        if (order != null) {
            OrderPreliminaryCostRequest request = new OrderPreliminaryCostRequest();
            request.setAddresses(order.getUncreatedAddresses());
            request.setSourceTimeIsNow(!order.isPrior());
            request.setOrderTime(order.getDepartureTimeInStringFormat());
            request.setComment(order.getComment());
            request.setCrewGroupId(order.getSelectedCrewType());
            request.setPromoCode(PromotionFacade.getInstance().getCodeTitle());
            request.setNeedRoute(false);
            request.setClientUseBankCard(order.isUseBankCard());
            request.setCashless(order.isUseCashless());
            request.setCrewGroupsIds(CrewTypesCache.getInstance().getCrewTypeIds());
            ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
            request.setClientId(info != null ? Integer.valueOf(info.getId()) : null);
            return Single.fromCallable(() -> calculateForUpdate(request, order));
        }
        return calculatePreliminaryCost();
    }

    public boolean isCrewChoiceAvailable() {
        return AppSettings.isCrewSelectionEnabled();
    }

    public boolean canUserCancelState(String state) {
        return state != null && CreatedOrder.userCanCancelOrderStates().contains(state);
    }

    /**
     * Once the contact is read on subscription, its result is applied to the draft's phone and
     * passenger name.
     */
    public Single<String> readContactAsync(Uri uri) {
        return Single.fromCallable(() -> parseOrderUri(uri)).doOnSuccess(phone -> applyPhoneToDial(phone));
    }

    public void setAddressIndex(AddressIndex index) {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            order.setAddressIndexToCorrect(index);
        }
    }

    /**
     * Example: clearUpdatedOrder followed by rebuildUpdatedOrder emits again, while two rebuilds
     * in a row emit only once.
     */
    public void setUpdatedOrder(UpdatedOrder order) {
        if (updatedOrder == null && order != null) {
            updatedOrder = order;
            updatedOrderSubject.onNext(order);
        } else {
            updatedOrder = order;
        }
    }

    /**
     * Adds the answer to the active order's list or the UpdatedOrder's list. A missing list is
     * created with the answer, after which the equals-based contains check keeps it from going in
     * twice. Null answers and a missing target are ignored.
     */
    public void addFinishAnswer(FinishOrderAnswer answer, boolean forUpdatedOrder) {
        if (!forUpdatedOrder) {
            CreatedOrder order = getActiveOrder();
            if (order != null && answer != null) {
                List<FinishOrderAnswer> finishOrderAnswers = order.getFinishOrderAnswers();
                if (finishOrderAnswers == null) {
                    finishOrderAnswers = new ArrayList<>();
                    finishOrderAnswers.add(answer);
                    order.setFinishOrderAnswers(finishOrderAnswers);
                }
                if (!finishOrderAnswers.contains(answer)) {
                    finishOrderAnswers.add(answer);
                }
            }
        } else {
            UpdatedOrder order = updatedOrder;
            if (order != null && answer != null) {
                List<FinishOrderAnswer> finishOrderAnswers = order.getFinishOrderAnswers();
                if (finishOrderAnswers == null) {
                    finishOrderAnswers = new ArrayList<>();
                    finishOrderAnswers.add(answer);
                    updatedOrder.setFinishOrderAnswers(finishOrderAnswers);
                }
                if (!finishOrderAnswers.contains(answer)) {
                    finishOrderAnswers.add(answer);
                }
            }
        }
    }

    public void saveOrderLink() {
        CreatedOrder order = getInstance().getActiveOrder();
        if (order != null) {
            String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
            OrderStorage.saveOrderLink(String.valueOf(order.getOrderId()), vtmKey);
        }
    }

    public List<CreatedOrder> getOrders() {
        return createdOrders.getOrders();
    }

    /**
     * Without a city centre or map position, an empty info is returned at once and no request is
     * made. Otherwise buildCityAddress is called again inside buildPreliminaryRequest.
     */
    public Single<OrderPreliminaryInfo> calculateCityCost() {
        if (buildCityAddress() != null) {
            OrderPreliminaryCostRequest request = buildPreliminaryRequest(true);
            return Single.fromCallable(() -> calculatePreliminaryForNew(request));
        }
        return Single.just(new OrderPreliminaryInfo());
    }

    public boolean hasNoEntrance() {
        return uncreatedOrder.getDepartureAddress() == null
                || TextUtils.isEmpty(uncreatedOrder.getDepartureAddress().getEntranceNumber());
    }

    public Single<String> getOrderPhotoAsync(long orderId, int size) {
        return Single.fromCallable(() -> getOrderPhoto(orderId, size));
    }

    public boolean isMapTrafficEnabled() {
        return AppSettings.isMapTrafficEnabled();
    }

    /**
     * Only positive ids are recorded, and this is the id list that loadOrders and the order
     * observers read later.
     */
    public void notifyDriverById(long orderId) {
        if (orderId > 0L) {
            OrderStorage.addOrderId(orderId);
        }
    }

    public void saveOrderLink(long orderId, String vtmKey) {
        OrderStorage.saveOrderLink(String.valueOf(orderId), vtmKey);
    }

    public int getOrdersCount() {
        return createdOrders.getOrders().size();
    }

    /**
     * The request is built now from the current draft; the calculation itself waits for
     * subscription.
     */
    public Single<OrderPreliminaryInfo> calculatePreliminaryCost() {
        OrderPreliminaryCostRequest request = buildPreliminaryRequest(false);
        return Single.fromCallable(() -> calculatePreliminaryInfo(request));
    }

    public boolean isCrewSelectionEnabled() {
        return AppSettings.isCrewSelectionEnabled();
    }

    public Single<Long> sendOrderTimestampAsync(long timestamp) {
        String token = AuthManager.getInstance().getAccessToken();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        return Single.fromCallable(() -> sendOrderTimestamp(token, vtmKey, timestamp));
    }

    public Single<OrderForStateResponse> fetchOrderState(long orderId) {
        return OrderStateFetcher.fetchOrderStateAsyncById(orderId);
    }

    public void removeOrderId(long orderId) {
        OrderStorage.removeOrderId(orderId);
    }

    public void clearFinishAnswers(boolean forUpdatedOrder) {
        if (!forUpdatedOrder) {
            CreatedOrder order = getActiveOrder();
            if (order != null) {
                order.setFinishOrderAnswers(null);
            }
        } else {
            UpdatedOrder order = updatedOrder;
            if (order != null) {
                order.setFinishOrderAnswers(null);
            }
        }
    }

    public int getTaxophoneOrdersCount() {
        return createdOrders.getTaxophoneOrders().size();
    }

    /**
     * The request is built once, at call time. defer only postpones creating the timer until each
     * subscription.
     */
    public Flowable observePreliminaryCost(long initialDelay) {
        OrderPreliminaryCostRequest request = buildPreliminaryRequest(false);
        return Flowable.defer(() -> createPreliminaryCostTimer(initialDelay, request));
    }

    public boolean isCrewRatingEnabled() {
        return AppSettings.isCrewRatingEnabled();
    }

    /**
     * Checks right away, then every 10 seconds.
     */
    public Flowable<Boolean> observeFinishTime() {
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS).map(tick -> hasFinishTime(tick));
    }

    public Single<Long> sendOrderTimestampForOrderAsync(long timestamp, long orderId) {
        String token = AuthManager.getInstance().getAccessToken();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        return Single.fromCallable(() -> sendOrderTimestampForOrder(token, vtmKey, orderId, timestamp));
    }

    public Single<OrderForStateResponse> fetchOrderStateByGuid(String guid) {
        return OrderStateFetcher.fetchOrderStateAsyncByText(guid);
    }

    public boolean hasAddresses() {
        return getAddressesForOrder() != null && !getAddressesForOrder().isEmpty();
    }

    public void clearOrderStorage() {
        OrderStorage.clear();
    }

    public CrewType getCrewTypeForOrder() {
        CreatedOrder active = createdOrders.getActive();
        if (active != null) {
            int crewGroupId = active.getCrewGroupId();
            return CrewTypesCache.getInstance().findCrewType(crewGroupId);
        }
        return CrewTypesCache.getInstance().getSelectedCrewType();
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            return order.getPreliminaryInfo();
        }
        return null;
    }

    public boolean isAuctionOrder() {
        return PaymentController.getInstance().isAuctionOrder();
    }

    public boolean isRecentlyRefused() {
        return !routeLoaded && failedAttempts >= 3;
    }

    /**
     * The order id is taken now, and the call runs on subscription. Without an active order, the
     * Completable fails with an IOException.
     */
    public Completable deleteActiveOrder() {
        if (createdOrders.getActive() == null) {
            return Observable.error(new IOException()).ignoreElements();
        }
        long orderId = createdOrders.getActive().getOrderId();
        return Completable.fromAction(() -> deleteOrder(orderId));
    }

    public Single<OrderForStateResponse> fetchOrderStateByCode(String code) {
        return OrderStateFetcher.fetchOrderStateAsyncSimple(code);
    }

    public boolean isUnrecognizedDestinationAllowed() {
        return AppSettings.isAllowUnrecognizedOptionalAddresses();
    }

    public void saveOrderNotice() {
        CreatedOrder order = getActiveOrder();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (order != null && !TextUtils.isEmpty(vtmKey)) {
            saveOrderNotice(order.getOrderId(), vtmKey);
        }
    }

    public long getOrderId() {
        if (getActiveOrder() != null) {
            return getActiveOrder().getOrderId();
        }
        return 0L;
    }

    public PublishSubject getPreliminarySubject() {
        return preliminaryInfoSubject;
    }

    /**
     * With an UpdatedOrder, the crew type used there decides. Otherwise the payment controller's
     * auction flag decides.
     */
    public boolean isUpdatedOrderPenalty() {
        UpdatedOrder order = updatedOrder;
        if (order != null) {
            return orderManager.isCrewEstimateFinal(order.getUsedCrewType());
        }
        return isAuctionOrder();
    }

    public Completable deleteOrderAsync(long orderId) {
        return Completable.fromAction(() -> deleteOrderById(orderId));
    }

    /**
     * Delay and period come from ChatManager. An exception thrown in map ends the stream.
     */
    public Flowable<Long> pollMessageTimestamp(long orderId) {
        return Flowable.interval(ChatManager.POLL_DELAY, ChatManager.POLL_PERIOD, TimeUnit.MILLISECONDS)
                .map(tick -> requestMessageTimestamp(orderId, tick));
    }

    public boolean isActiveOrderValid() {
        return OrderChangeChecker.isCreatedOrderValid(getActiveOrder());
    }

    public void saveOrderNotice(Long orderId, String vtmKey) {
        if (orderId > 0L && !TextUtils.isEmpty(vtmKey)) {
            OrderStorage.saveOrderNotice(String.valueOf(orderId), vtmKey);
        }
    }

    public int getUpdatedOrderRating() {
        UpdatedOrder order = updatedOrder;
        if (order != null) {
            return order.getCurrentRating();
        }
        return 0;
    }

    public PublishSubject getPriceSubject() {
        return priceSubject;
    }

    public boolean hasRouteLoadFailures() {
        if (!routeLoaded) {
            return failedAttempts >= 1;
        }
        return false;
    }

    public void setCorrectedLocation(Location location) {
        if (getActiveOrder() != null) {
            getActiveOrder().setCorrectedLocation(location);
        }
    }

    public Flowable<List<ChatMessage>> pollChatMessages(long orderId) {
        return Flowable.interval(ChatManager.POLL_DELAY, ChatManager.POLL_PERIOD, TimeUnit.MILLISECONDS)
                .map(tick -> loadChatMessages(orderId, tick));
    }

    public boolean isUncreatedOrderValid() {
        return OrderChangeChecker.isUncreatedOrderValid(uncreatedOrder);
    }

    public void removeOrderKey(String key) {
        OrderStorage.removeOrderKey(key);
    }

    public AddressBeforeCreating getDepartureAddress() {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            return order.getDepartureAddress();
        }
        return null;
    }

    public int getCurrentRating() {
        return currentRating;
    }

    public boolean isOrderConfirmed() {
        return isOrderUpdated();
    }

    /**
     * The route cost is shown only when destination is enabled, the crew type is neither delivery
     * nor an enabled partner type, and no bus route is being followed.
     */
    public boolean isRouteCostVisible() {
        RouteManager routes = RouteManager.getInstance();
        CrewType type = CrewTypesCache.getInstance().getSelectedCrewType();
        boolean isDelivery = type != null && type.isDeliveryType();
        boolean isPartner = type != null && type.isPartnerType() && getInstance().isAdditionalOptionsEnabled();
        if (type != null && type.isBusType()) {
            getInstance().isAdditionalOptionsEnabled();
        }
        return getInstance().isDestinationEnabled() && !isDelivery && !isPartner
                && !(routes.isRouteSelectionEnabled() && routes.isRouteActive());
    }

    public void setPendingOrderFlag(boolean pendingOrderFlag) {
        this.pendingOrderFlag = pendingOrderFlag;
    }

    public boolean isTipsEnabled() {
        return AppSettings.isTipsEnabled();
    }

    /**
     * The resource flag alone is enough. Otherwise chat needs ChatManager support plus an active
     * order that allows chatting.
     */
    public boolean canUseChat() {
        CreatedOrder active = createdOrders.getActive();
        boolean chatAlwaysAllowed = TaxophoneApplication.getApplication().getResources()
                .getBoolean(R.bool.can_use_chat_in_order);
        return hasChat() && active != null && active.isCanChat() || chatAlwaysAllowed;
    }

    /** Set when the client accelerates the order search, cleared once the order update answers. */
    private boolean orderAccelerated;

    public void setOrderAccelerated(boolean orderAccelerated) {
        this.orderAccelerated = orderAccelerated;
    }

    public void removeOrderLater() {
        if (createdOrders.getActive() == null) {
            return;
        }
        OrderStorage.removeOrderLater(createdOrders.getActive().getOrderId());
    }

    public AddressBeforeCreating getDestinationAddressCache() {
        return destinationAddressCache;
    }

    public CrewInfo getSelectedCrew() {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            return order.getSelectedCrew();
        }
        return null;
    }

    public boolean isOrderRated() {
        CreatedOrder order = getActiveOrder();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (order != null && !TextUtils.isEmpty(vtmKey)) {
            return OrderStorage.isOrderRated(String.valueOf(order.getOrderId()), vtmKey);
        }
        return false;
    }

    /**
     * Needs a draft with at least two addresses, a preliminary info with a positive duration, and
     * no active route in RouteManager.
     */
    public boolean canShowDuration() {
        UncreatedOrder order = uncreatedOrder;
        if (order == null) {
            return false;
        }
        OrderPreliminaryInfo info = getPreliminaryInfo();
        if (info == null) {
            return false;
        }
        return uncreatedOrder.getAddresses() != null && !RouteManager.getInstance().isRouteActive()
                && uncreatedOrder.getAddresses().size() >= 2 && info.getDurationMinutes() > 0;
    }

    /**
     * Replaces every draft address with a fresh copy, setting entrance, apartment and comment on
     * each copy explicitly. Null entries are dropped. The new list is set back, so the draft ends
     * up holding new objects.
     */
    public void refreshAddressDetails() {
        UncreatedOrder order = getUncreatedOrder();
        if (order != null) {
            List<AddressBeforeCreating> addresses = order.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                List<AddressBeforeCreating> list = new ArrayList<>();
                for (AddressBeforeCreating address : addresses) {
                    if (address != null) {
                        AddressBeforeCreating copy = new AddressBeforeCreating(address);
                        copy.setEntranceNumber(address.getEntranceNumber());
                        copy.setApartmentNumber(address.getApartmentNumber());
                        copy.setComment(address.getComment());
                        list.add(copy);
                    }
                }
                order.setAddresses(list);
            }
        }
    }

    public boolean isBonusPaymentEnabled() {
        return AppSettings.isBonusPaymentEnabled();
    }

    public void saveOrderCancel() {
        CreatedOrder order = getActiveOrder();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (order != null && !TextUtils.isEmpty(vtmKey)) {
            saveOrderCancel(order.getOrderId(), vtmKey);
        }
    }

    public AddressBeforeCreating getArrivalAddressCache() {
        return arrivalAddressCache;
    }

    public boolean isCrewSearching() {
        return isCrewSearching;
    }

    public boolean isFinishingOrder() {
        return isFinishingOrder;
    }

    /**
     * Below API 1.12 the result is false. Otherwise it is true only for an active order in state
     * "new" (any case) that is prior and already has a crew.
     */
    public boolean isApiVersionOk() {
        ApiVersion version = InitialDataLoader.getInstance().getApiVersion();
        if (version.lessThen(new ApiVersion(1, 12))) {
            return false;
        }
        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return false;
        }
        String state = order.getState();
        if (state != null && !state.isEmpty()) {
            return state.equalsIgnoreCase("new") && order.isPrior() && order.getAssignedCrew() != null;
        }
        return false;
    }

    public void setCrewUnavailable(boolean unavailable) {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            order.setCrewUnavailableError(unavailable);
        }
    }

    /**
     * Builds the editable copy from the active order's current values. Requirements are copied
     * into a new list, so edits don't touch the order's own list.
     */
    public void rebuildUpdatedOrder() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            UpdatedOrder changedOrder = new UpdatedOrder(order.getOrderId());
            changedOrder.initAddresses(order);
            if (order.getRequirements() != null && !order.getRequirements().isEmpty()) {
                changedOrder.setRequirementsStates(new ArrayList<>(order.getRequirements()));
            }
            changedOrder.setCrewGroupId(order.getCrewGroupId());
            changedOrder.setComment(order.getComment());
            changedOrder.setPhoneToDial(order.getPhoneToDial());
            changedOrder.setFlightNumber(order.getFlightNumber());
            changedOrder.setPrior(order.isPrior());
            changedOrder.setSourceTimeIso(order.getSourceTimeIso());
            changedOrder.setUseBankCard(order.isUseBankCard());
            changedOrder.setUseCashless(order.isUseCashless());
            changedOrder.setSourceTimeIsNow(!order.isPrior());
            changedOrder.setDepartureTimezone(order.getDepartureTimezone());
            changedOrder.setPassenger(order.getPassenger());
            setUpdatedOrder(changedOrder);
        }
    }

    public boolean isCardPaymentEnabled() {
        return AppSettings.isCardPaymentEnabled();
    }

    public void saveOrderCancel(Long orderId, String vtmKey) {
        if (orderId > 0L && !TextUtils.isEmpty(vtmKey)) {
            OrderStorage.saveOrderCancel(String.valueOf(orderId), vtmKey);
        }
    }

    /**
     * The active order comes first, then the draft, then TaxophoneTimeZone.CURRENT.
     */
    public TaxophoneTimeZone getDepartureTimezone() {
        if (getActiveOrder() != null) {
            return getActiveOrder().getDepartureTimezone();
        }
        if (getUncreatedOrder() != null) {
            return getUncreatedOrder().getDepartureTimezone();
        }
        return TaxophoneTimeZone.CURRENT;
    }

    public Location getSpecifiedLocation() {
        if (getActiveOrder() != null) {
            return getActiveOrder().getSpecifiedLocation();
        }
        return null;
    }

    public boolean isCallDriverEnabled() {
        return AppSettings.isUseConnectClientAndDriver();
    }

    public boolean isOrderTrackingEnabled() {
        return AppSettings.isSyncOrdersFromTm();
    }

    public void setUpdatedOrderRating(int rating) {
        UpdatedOrder order = updatedOrder;
        if (order != null) {
            order.setCurrentRating(rating);
        }
    }

    public void resetChatManager() {
        chatManager = new ChatManager();
    }

    public boolean isCashPaymentEnabled() {
        return AppSettings.isCashPaymentEnabled();
    }

    public void resetCrewDialog() {
        orderDialogHolder = null;
    }

    // A crew the user picked from the list of nearby crews, not one the service assigns
    private boolean crewSelectedFromList;

    public void setCrewSelectedFromList(boolean crewSelectedFromList) {
        this.crewSelectedFromList = crewSelectedFromList;
    }

    public AddressBeforeCreating getDestinationAddress() {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            return order.getDestinationAddress();
        }
        return null;
    }

    /**
     * 0.0 without a selected crew type or preliminary info.
     */
    public double getCostForCrewType() {
        CrewType type = CrewTypesCache.getInstance().getSelectedCrewType();
        if (type != null) {
            OrderPreliminaryInfo info = getInstance().getPreliminaryInfo();
            if (info != null) {
                return info.getCostForCrewGroup(type).getCost();
            }
        }
        return 0.0;
    }

    /**
     * For an active order, a track is needed when the order asks for it, or when it has two or
     * more addresses, all recognized, and no track yet. For a draft, it needs two or more
     * recognized addresses and no preliminary route. Example: a draft with one address never needs
     * a track.
     */
    public boolean needsTrack() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            boolean needToGetOrderTrack = order.isNeedToGetOrderTrack();
            List<AddressAfterCreating> addresses = order.getAddresses();
            MapGeoPosition[] track = order.getTrack();
            return needToGetOrderTrack || addresses != null && addresses.size() > 1 && order.isAllAddressesRecognized()
                    && (track == null || track.length == 0);
        }
        UncreatedOrder newOrder = uncreatedOrder;
        if (newOrder != null) {
            List<AddressBeforeCreating> addresses = newOrder.getAddresses();
            OrderPreliminaryInfo info = getPreliminaryInfo();
            if (info != null && addresses != null && !addresses.isEmpty()) {
                MapGeoPosition[] route = info.getRoute();
                return addresses.size() > 1 && uncreatedOrder.isAllAddressesRecognized()
                        && (route == null || route.length == 0);
            }
        }
        return false;
    }

    public boolean isOrderPriceFixed() {
        return orderManager.isCurrentCrewEstimateFinal();
    }

    public void setCostFixed(boolean costFixed) {
        this.isCostFixed = costFixed;
    }

    public boolean isCashlessPaymentEnabled() {
        return AppSettings.isCashlessPaymentEnabled();
    }

    public void saveOrderProgress() {
        CreatedOrder order = getActiveOrder();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (order != null && !TextUtils.isEmpty(vtmKey)) {
            saveOrderProgress(order.getOrderId(), vtmKey);
        }
    }

    public int getDestinationAddressesCount() {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            return order.getDestinationAddressesCount();
        }
        return 0;
    }

    public MapGeoPosition[] getTrackFromPreliminary() {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            return order.getTrack();
        }
        return null;
    }

    public boolean isShareOrderEnabled() {
        return AppSettings.isEnableShareOrderButton();
    }

    /**
     * Below API 1.12 the result is false. Otherwise it is true for a "new" order that isn't prior
     * and has a suggested crew, either on the order or marked in storage.
     */
    public boolean isApiVersionOk2() {
        ApiVersion version = InitialDataLoader.getInstance().getApiVersion();
        if (version.lessThen(new ApiVersion(1, 12))) {
            return false;
        }
        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return false;
        }
        String state = order.getState();
        if (state != null && !state.isEmpty()) {
            return state.equalsIgnoreCase("new") && !order.isPrior()
                    && (order.getSuggestedCrew() != null || isCrewSuggested());
        }
        return false;
    }

    /**
     * The current departure's entrance, apartment and comment are carried onto the new address
     * before it replaces the departure.
     */
    public void setDepartureAddressWithDetails(AddressBeforeCreating address) {
        if (uncreatedOrder == null) {
            return;
        }
        AddressBeforeCreating departureAddress = copyAddressDetails(address, getDepartureAddress());
        uncreatedOrder.setDepartureAddress(departureAddress);
    }

    /**
     * Runs only when an UpdatedOrder exists and has addresses; they then replace the active
     * order's addresses directly.
     */
    public void syncOrderAddresses() {
        CreatedOrder order = getActiveOrder();
        UpdatedOrder changedOrder = updatedOrder;
        if (changedOrder != null && order != null && changedOrder.getAddresses() != null) {
            order.setAddresses(updatedOrder.getAddresses());
        }
    }

    /**
     * Also true when destinations are disabled or there is no draft.
     */
    public boolean isDestinationMissing() {
        if (!isDestinationEnabled()) {
            return true;
        }
        UncreatedOrder order = uncreatedOrder;
        if (order == null) {
            return true;
        }
        AddressBeforeCreating destinationAddress = order.getDestinationAddress();
        return destinationAddress == null || destinationAddress.isEmptyAddress();
    }

    public void saveOrderProgress(Long orderId, String vtmKey) {
        if (orderId > 0L && !TextUtils.isEmpty(vtmKey)) {
            OrderStorage.saveOrderProgress(String.valueOf(orderId), vtmKey);
        }
    }

    /**
     * Fetches the stored orders, resolves timezones for the prior ones on io, and replaces the
     * held orders with the result. Without a token, the Completable fails with an IOException.
     */
    public Completable loadOrders() {
        Logger2.getInstance().debug(OrderProvider.class, "LOADING", "I started");
        if (!AuthManager.getInstance().hasToken()) {
            return Observable.error(new IOException()).ignoreElements();
        }
        // The collection's toString gives "[12, 34]"; removing the brackets leaves "12, 34" as the
        // id string.
        String orderIds = OrderStorage.getOrderIdList().toString().replaceAll("[\\[\\]]", "");
        return Single.fromCallable(() -> fetchOrders(orderIds))
                .flatMap(orders -> loadOrderStates(orders))
                .map(orders -> storeOrders((List) orders)).ignoreElement();
    }

    /**
     * When unset, returns the server time one minute ago, formatted. When set, the value is
     * clamped by OrderTrackUtils and stored back, so each read may move it.
     */
    public String getTrackString() {
        String track = this.trackString;
        if (track == null) {
            return DateUtils2.formatDate(getPickupCutoffTime());
        }
        return this.trackString = OrderTrackUtils.clampRequestTime(track);
    }

    public boolean isSafetyEnabled() {
        return AppSettings.isSafetyEnabled();
    }

    /**
     * Passes the active order's finish time to isValidFinishTime, or this field when the order has
     * none. Without an active order the result is false.
     */
    public boolean isFinishTimeEmpty() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            String orderFinishTime = order.getFinishTime();
            return OrderChangeChecker.isValidFinishTime(orderFinishTime == null || orderFinishTime.isEmpty()
                    ? finishTime : orderFinishTime);
        }
        return false;
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            order.setDepartureAddress(address);
        }
    }

    /**
     * The request JSON is built now from the active order's crew group, or 0 without one. On
     * subscription it is sent, the addresses are rebound, and the requirements and result code are
     * handled.
     */
    public Single<UpdatedOrder.OrderResult> updateCrewType() {
        CreatedOrder order = getInstance().getActiveOrder();
        int crewGroupId = order != null ? order.getCrewGroupId() : 0;
        JsonObject request = orderManager.buildUpdatedOrderJson(getActiveOrderId(), crewGroupId);
        return Single.fromCallable(() -> parseUpdateResponse(request))
                .flatMap(result -> bindUpdatedOrderAddresses((UpdatedOrder.OrderResult) result))
                .map(result -> handleRequirements(request, (UpdatedOrder.OrderResult) result));
    }

    public boolean isChildSeatEnabled() {
        return AppSettings.isChildSeatEnabled();
    }

    public void clearDisposables() {
        disposables.clear();
    }

    /**
     * Uses the same id string as loadOrders. Each polled list replaces the held orders, and the
     * held list is emitted.
     */
    public Flowable<List> observeOrders() {
        if (!AuthManager.getInstance().hasToken()) {
            return Flowable.error(new IOException());
        }
        String orderIds = OrderStorage.getOrderIdList().toString().replaceAll("[\\[\\]]", "");
        return existingOrderProvider.pollOrders(orderIds).map(orders -> storeAndGetOrders((List) orders));
    }

    private boolean destinationKindChanged;
    private boolean deliverySelected;
    private boolean bonusUsed;

    /**
     * The crew type menu lists the service's types flat, buses and special transport among them,
     * rather than by super groups (isRemoteOrderEnabled). False while no crew type is loaded.
     */
    public boolean isPaymentOnCard() {
        return !isRemoteOrderEnabled() && CrewTypesCache.getInstance().hasCrewTypesWithFlag(false);
    }

    /** The company requires a destination, so it can't be left empty or unrecognized. */
    public boolean isNoCardFlag() {
        return AppSettings.isDestinationRequired();
    }

    /** A created order is held: no estimate is shown for a new one, and its chat can open. */
    public boolean isOrderAvailable() {
        return hasActiveOrder();
    }

    /** The main screen opens on the pre-screen (see canUseRoute). */
    public boolean isPreScreenEnabled() {
        return canUseRoute();
    }

    /** The crew type switched between special transport and a type without destinations. */
    public void setFlagW(boolean destinationKindChanged) {
        this.destinationKindChanged = destinationKindChanged;
    }

    /** A delivery crew type is selected for the order. */
    public void setFlagY(boolean deliverySelected) {
        this.deliverySelected = deliverySelected;
    }

    public boolean isFlagY() {
        return deliverySelected;
    }

    /** A one-shot mark: the bottom panel's next move drops its extra offset and clears it. */
    public boolean isBonusUsed() {
        return bonusUsed;
    }

    public void setBonusUsed(boolean bonusUsed) {
        this.bonusUsed = bonusUsed;
    }

    public boolean isCostFixed() {
        return isCostFixed;
    }

    /** A stop of the draft was added but no address was picked for it yet. */
    public boolean hasEmptyStops() {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            for (AddressBeforeCreating stop : order.getStopsAddress()) {
                if (stop == null || stop.isEmptyAddress()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null or empty input is returned as is. Otherwise a new list is built without null or empty
     * addresses.
     */
    public List filterEmptyAddresses(List addresses) {
        if (addresses != null && !addresses.isEmpty()) {
            List list = new ArrayList<>();
            for (AddressAfterCreating address : (List<AddressAfterCreating>) addresses) {
                if (address != null && !address.isEmptyAddress()) {
                    list.add(address);
                }
            }
            return list;
        }
        return addresses;
    }

    /**
     * Always true when the setting is off. Otherwise the departure needs coordinates and the
     * arrival must pass isArrivalValid. The warning starts with a newline and gets one line per
     * failing address, so both failing gives "\n<departure>\n<arrival>\n".
     */
    public boolean checkAddressCoordinates() {
        boolean checkEnabled = AppSettings.isCoordinatesCheckEnabled();
        if (!checkEnabled) {
            return true;
        }
        AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();
        AddressBeforeCreating destinationAddress = uncreatedOrder.getDestinationAddress();
        CrewType type = CrewTypesCache.getInstance().getSelectedCrewType();
        boolean isDelivery = type != null && type.isDeliveryType();
        boolean departureValid = departureAddress != null && departureAddress.withCoordinates();
        boolean destinationValid = isArrivalValid(destinationAddress, isDelivery);
        addressWarningMessage = "\n";
        if (!departureValid) {
            addressWarningMessage = addressWarningMessage + String.format("%s\n",
                    TaxophoneApplication.instance().getString(R.string.departure_address_lable));
        }
        if (!destinationValid) {
            addressWarningMessage = addressWarningMessage + String.format("%s\n",
                    TaxophoneApplication.instance().getString(R.string.arrival_address_lable));
        }
        return departureValid && destinationValid;
    }

    /**
     * True only for state "finished" with a finish time that OrderChangeChecker accepts.
     */
    public boolean isFinishedInTime(OrderForStateResponse response) {
        boolean finished = false;
        if (response != null) {
            String responseFinishTime = response.getFinishTime();
            if (isFinishedState(response.getState()) && OrderChangeChecker.isValidFinishTime(responseFinishTime)) {
                finished = true;
            }
        }
        return finished;
    }

    public void setDestinationAddressCache(AddressBeforeCreating address) {
        this.destinationAddressCache = address;
    }

    /**
     * The request is built now for the active order, with id 0 when none is active, and sent on
     * subscription.
     */
    public Single<UpdatedOrder.OrderResult> updateCost(double cost) {
        JsonObject request = orderManager.buildAuctionCostJson(getActiveOrderId(), cost);
        return Single.fromCallable(() -> parseCostUpdateResponse(request));
    }

    public boolean isApartmentFieldEnabled() {
        return AppSettings.isUseFlat();
    }

    /**
     * Clears the address backup.
     */
    public void clearAddressesBackup() {
        List backup = addressesBackup;
        if (backup != null) {
            backup.clear();
        }
    }

    public Flowable observeOrdersRaw() {
        if (!AuthManager.getInstance().hasToken()) {
            return Flowable.error(new IOException());
        }
        String orderIds = OrderStorage.getOrderIdList().toString().replaceAll("[\\[\\]]", "");
        return existingOrderProvider.pollOrders(orderIds);
    }

    /**
     * With no active order, 0.0 is formatted.
     */
    public String getTripDistance() {
        return DecimalFormats.format(DecimalFormats.toKilometers(
                createdOrders.getActive() != null ? createdOrders.getActive().getTripDistance() : 0.0));
    }

    public boolean isOrderCanceled() {
        CreatedOrder order = getActiveOrder();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (order != null && !TextUtils.isEmpty(vtmKey)) {
            return OrderStorage.isOrderCanceled(String.valueOf(order.getOrderId()), vtmKey);
        }
        return false;
    }

    /**
     * Prepares the draft for a pre-order: the earliest pickable time, an empty departure and no
     * comment.
     */
    public void resetForPreOrder() {
        if (uncreatedOrder != null) {
            Date time = MenuSelectPreOrderView.PickerDateBounds.getMinDate().getTime();
            uncreatedOrder.setDepartureTime(time);
            uncreatedOrder.setDepartureAddress(new AddressBeforeCreating());
            uncreatedOrder.setComment(null);
        }
    }

    public void setArrivalAddressCache(AddressBeforeCreating address) {
        this.arrivalAddressCache = address;
    }

    public boolean isFlightNumberAllowed() {
        return AppSettings.isUseFlightNumber();
    }

    public boolean isAuctionEnabledFor(CrewType type) {
        return crewTypeFilter.canUseAuctionOrders(type);
    }

    public void saveOrderMessage() {
        CreatedOrder order = getActiveOrder();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (order != null && !TextUtils.isEmpty(vtmKey)) {
            saveOrderMessage(order.getOrderId(), vtmKey);
        }
    }

    public Single<ArrayList> loadOrderPointsAsync(long orderId) {
        return Single.fromCallable(() -> loadOrderPoints(orderId));
    }

    public int getDurationMinutes() {
        OrderPreliminaryInfo info = getPreliminaryInfo();
        if (info == null) {
            return 0;
        }
        return info.getDurationMinutes();
    }

    public boolean isTripStarted() {
        return isTripStarted;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public boolean isPassengerNameEnabled() {
        return !AppSettings.isDisableOrderFriend();
    }

    public boolean isPriorOrderEnabled() {
        return AppSettings.isUsePriorOrders();
    }

    public void saveOrderMessage(Long orderId, String vtmKey) {
        if (orderId > 0L && !TextUtils.isEmpty(vtmKey)) {
            OrderStorage.saveOrderMessage(String.valueOf(orderId), vtmKey);
        }
    }

    public Single<OrderForStateResponse> updateOrderStateAsync(OrderForStateResponse response) {
        return Single.fromCallable(() -> updateOrderState(response));
    }

    /**
     * tripTime is in seconds. Example: 3725 s gives 1 hour and 62 − 60 = 2 minutes. Under an hour
     * only minutes are shown, so 59 s gives 0 minutes.
     */
    public String getTripTime() {
        long tripTime;
        if (createdOrders.getActive() != null) {
            tripTime = createdOrders.getActive().getTripTime();
        } else {
            tripTime = 0L;
        }
        TimeUnit unit = TimeUnit.SECONDS;
        long hours = unit.toHours(tripTime);
        long minutes = unit.toMinutes(tripTime) - unit.toHours(tripTime) * 60L;
        if (hours == 0L) {
            return TaxophoneApplication.instance().getString(R.string.time_minutes_abbr, Long.valueOf(minutes));
        }
        return TaxophoneApplication.instance()
                .getString(R.string.time_hours_minutes_abbr, Long.valueOf(hours), Long.valueOf(minutes));
    }

    /** The finish screen's photo list state (a PhotoListKeeper JSON), kept while the app runs. */
    private String savedPhotos;

    public void savePhotos(String photos) {
        savedPhotos = photos;
    }

    public String getSavedPhotos() {
        return savedPhotos;
    }

    /**
     * Builds a new list on each call, one answer per string resource.
     */
    private static List<FinishOrderAnswer> createAnswers(int... titles) {
        List<FinishOrderAnswer> answers = new ArrayList<>();
        for (int title : titles) {
            answers.add(new FinishOrderAnswer(title));
        }
        return answers;
    }

    /** The answers offered for a good rating. */
    public List<FinishOrderAnswer> getGoodAnswers() {
        return createAnswers(R.string.finish_order_choice_0_good_msg, R.string.finish_order_choice_1_good_msg,
                R.string.finish_order_choice_2_good_msg, R.string.finish_order_choice_3_good_msg);
    }

    /** The answers offered for a bad rating. */
    public List<FinishOrderAnswer> getBadAnswers() {
        return createAnswers(R.string.finish_order_choice_0_bad_msg, R.string.finish_order_choice_1_bad_msg,
                R.string.finish_order_choice_2_bad_msg, R.string.finish_order_choice_3_bad_msg);
    }

    /** A middle rating is offered every answer, the good ones first. */
    public List<FinishOrderAnswer> getNeutralAnswers() {
        // getGoodAnswers returns a new list, so adding the bad answers changes no shared state.
        List<FinishOrderAnswer> answers = getGoodAnswers();
        answers.addAll(getBadAnswers());
        return answers;
    }

    /**
     * Asks the server to connect the client and the driver of the order by phone.
     */
    public Completable sendCallRequest(long orderId) {
        return Completable.fromAction(() -> orderManager.connectToDriver(orderId));
    }

    public boolean isOrderProcessed(String status) {
        return OrderStorage.isOrderProcessed(status);
    }

    public void setFinishAnswersAttrs(List attributes, boolean forUpdatedOrder) {
        if (forUpdatedOrder) {
            UpdatedOrder order = updatedOrder;
            if (order != null) {
                order.setFinishOrderAnswersAttrs(attributes);
            }
        } else {
            CreatedOrder order = getActiveOrder();
            if (order != null) {
                order.setFinishOrderAnswersAttrs(attributes);
            }
        }
    }

    public boolean isExactTimeEnabled() {
        return AppSettings.isExactTimeEnabled();
    }

    public boolean hasChat() {
        return chatManager.canChat();
    }

    public void clearTrackInfo() {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            order.clearTrackInfo();
        }
    }

    public List getOrderPoints(long orderId) {
        return orderManager.getOrderTrack(orderId);
    }

    public UncreatedOrder getUncreatedOrder() {
        return uncreatedOrder;
    }

    public boolean isAuctionActive() {
        return isAuctionActive;
    }

    public void saveOrderAddresses() {
        String orderId = String.valueOf(getActiveOrderId());
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (!orderId.isEmpty() && vtmKey != null && !vtmKey.isEmpty()) {
            OrderStorage.saveOrderLink(orderId, vtmKey);
        }
    }

    public void markOrderDone() {
        CreatedOrder order = getActiveOrder();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (order != null && !TextUtils.isEmpty(vtmKey)) {
            OrderStorage.markOrderDone(String.valueOf(order.getOrderId()), vtmKey);
        }
    }

    public boolean isCommentAllowed() {
        return AppSettings.isUseOrderComment();
    }

    public void clearTemplateOrder() {
        UncreatedOrderTemplate.getInstance().setOrder(null);
    }

    public int getUnreadMessagesCount() {
        if (getActiveOrder() != null) {
            return getActiveOrder().getUnreadMessagesCount();
        }
        return 0;
    }

    public boolean isOrderDriverAssigned() {
        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return false;
        }
        String state = order.getState();
        return !TextUtils.isEmpty(state) && CreatedOrder.isOrderDriverAssigned().contains(state);
    }

    public void saveOrderAddresses(long orderId, String vtmKey) {
        String id = String.valueOf(orderId);
        if (!id.isEmpty() && vtmKey != null && !vtmKey.isEmpty()) {
            OrderStorage.saveOrderLink(id, vtmKey);
        }
    }

    public void sendOrderPhone(String phone) {
        OrderStorage.saveOrderPhone(phone);
    }

    public boolean isPendingOrderFlag() {
        return pendingOrderFlag;
    }

    public boolean isCrewTypeChoiceEnabled() {
        return AppSettings.isDisplayChooseCrewOnMainScreen();
    }

    public void clearUpdatedOrder() {
        updatedOrder = null;
    }

    public String getSavedOrderState() {
        CreatedOrder order = getInstance().getActiveOrder();
        if (order != null) {
            String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
            return OrderStorage.getSavedOrderState(String.valueOf(order.getOrderId()), vtmKey);
        }
        return "";
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * True when the active order's id is among OrderStorage's ids. False without an order or when
     * no ids are stored.
     */
    public boolean hasOrderSelected() {
        CreatedOrder order = getActiveOrder();
        Set orderIds = getOrderIds();
        if (order != null && orderIds != null && !orderIds.isEmpty()) {
            return orderIds.contains(String.valueOf(order.getOrderId()));
        }
        return false;
    }

    public void removeActiveOrder() {
        CreatedOrders orders = createdOrders;
        orders.remove(orders.getActive());
    }

    public void sendOrderPair(String first, String second) {
        OrderStorage.putOrderPair(first, second);
    }

    /** The agreement url that loadOrderTextAsync loaded last, for the agreement screen. */
    private String agreementUrl;

    public String getFileURI() {
        return agreementUrl;
    }

    /** The agreement saved into the cache again and its first page drawn. */
    public Single<Bitmap> getGeoStream() {
        // defer reads agreementUrl at subscription, so the url loaded most recently is used.
        return Single.defer(() -> AgreementActivity.saveAgreement(agreementUrl))
                .flatMap(AgreementActivity::loadPreview);
    }

    /** The agreement screen closes: its cached copy goes; the url stays for the next showing. */
    public void stopRoutine() {
        // File.delete returns false when no copy exists, and that result is ignored.
        new File(TaxophoneApplication.instance().getCacheDir(), "agreement.pdf").delete();
    }

    // The address header's layout flags that the header animations read (ViewAnimUtils); nothing
    // in the app sets them yet, so they stay false and only the destinations setting decides.
    private boolean headerEnabled;
    private boolean headerHidden;
    private boolean headerCompact;
    private boolean headerExpandable;
    private boolean headerAlwaysCollapsible;

    public boolean isHeaderEnabled() {
        return headerEnabled;
    }

    public boolean isHeaderHidden() {
        return headerHidden;
    }

    public boolean isHeaderCompact() {
        return headerCompact;
    }

    public boolean isHeaderExpandable() {
        return headerExpandable;
    }

    public boolean isHeaderAlwaysCollapsible() {
        return headerAlwaysCollapsible;
    }

    public boolean isDestinationEnabled() {
        return AppSettings.isUseDestination();
    }

    public Completable cancelOrderByIdAsync(long orderId) {
        return Completable.fromAction(() -> cancelOrderById(orderId));
    }

    public String getSessionKey() {
        return OrderSupport.getSessionKey();
    }

    public PublishSubject getUpdatedOrderSubject() {
        return updatedOrderSubject;
    }

    public boolean isOrderPaid() {
        CreatedOrder order = getActiveOrder();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (order != null && !TextUtils.isEmpty(vtmKey)) {
            return OrderStorage.isOrderPaid(String.valueOf(order.getOrderId()), vtmKey);
        }
        return false;
    }

    /**
     * Removes by equals from the chosen list. A missing order, answer or list makes this a no-op.
     */
    public void removeFinishAnswer(FinishOrderAnswer answer, boolean forUpdatedOrder) {
        List<FinishOrderAnswer> finishOrderAnswers;
        if (!forUpdatedOrder) {
            CreatedOrder order = getActiveOrder();
            if (order == null || answer == null) {
                return;
            }
            finishOrderAnswers = order.getFinishOrderAnswers();
            if (finishOrderAnswers == null) {
                return;
            }
        } else {
            UpdatedOrder order = updatedOrder;
            if (order == null || answer == null) {
                return;
            }
            finishOrderAnswers = order.getFinishOrderAnswers();
            if (finishOrderAnswers == null) {
                return;
            }
        }
        finishOrderAnswers.remove(answer);
    }

    public void setNeedCustomValidate(boolean needCustomValidate) {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            order.setNeedCustomValidate(needCustomValidate);
        }
    }

    public boolean isEntranceFieldTypeTwoEnabled() {
        return AppSettings.isEntranceFieldEnabled();
    }

    public boolean containsFinishAnswer(FinishOrderAnswer answer, boolean forUpdatedOrder) {
        if (!forUpdatedOrder) {
            CreatedOrder order = getActiveOrder();
            if (order != null && answer != null) {
                List<FinishOrderAnswer> finishOrderAnswers = order.getFinishOrderAnswers();
                if (finishOrderAnswers != null) {
                    return finishOrderAnswers.contains(answer);
                }
            }
        } else {
            UpdatedOrder order = updatedOrder;
            if (order != null && answer != null) {
                List<FinishOrderAnswer> finishOrderAnswers = order.getFinishOrderAnswers();
                if (finishOrderAnswers != null) {
                    return finishOrderAnswers.contains(answer);
                }
            }
        }
        return false;
    }

    public List getFinishAnswers(boolean forUpdatedOrder) {
        if (!forUpdatedOrder) {
            if (getActiveOrder() != null) {
                return getActiveOrder().getFinishOrderAnswers();
            }
        } else {
            UpdatedOrder order = updatedOrder;
            if (order != null) {
                return order.getFinishOrderAnswers();
            }
        }
        return null;
    }

    public boolean isSupportChatEnabled() {
        return AppSettings.isSupportChatEnabled();
    }

    /**
     * False without an UpdatedOrder.
     */
    public boolean isComparatorMatch(UpdatedOrder.OrderChangeType field) {
        UpdatedOrder order = updatedOrder;
        if (order != null) {
            return order.getComparator().isChanged(field);
        }
        return false;
    }

    public void markChatOpened() {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0L) {
            String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
            chatManager.markChatOpened(order.getOrderId(), vtmKey);
        }
    }

    public void setFinishingOrder(boolean finishingOrder) {
        isFinishingOrder = finishingOrder;
    }

    public boolean isFriendOrderAllowed() {
        return !AppSettings.isDisableOrderFriend();
    }

    public List getFinishAnswersAttrs(boolean forUpdatedOrder) {
        if (forUpdatedOrder) {
            UpdatedOrder order = updatedOrder;
            if (order != null) {
                return order.getFinishOrderAnswersAttrs();
            }
        } else {
            CreatedOrder order = getActiveOrder();
            if (order != null) {
                return order.getFinishOrderAnswersAttrs();
            }
        }
        return null;
    }

    /**
     * Created items come first, then uncreated ones, in a read-only copy.
     */
    public List getCrewTypesCombined() {
        List createdItems = OrderChangeChecker.getCreatedItems();
        List uncreatedItems = OrderChangeChecker.getUncreatedItems();
        List combined = new ArrayList<>(createdItems.size() + uncreatedItems.size());
        combined.addAll(createdItems);
        combined.addAll(uncreatedItems);
        return Collections.unmodifiableList(combined);
    }

    public boolean isOrderWaiting() {
        return getOrderState() != null && getOrderState().equals("waiting_confirm");
    }

    public void sendOrderMessage(String message) {
        OrderStorage.saveOrderMessageText(message);
    }

    public void setTrack(MapGeoPosition[] track) {
        if (getActiveOrder() != null) {
            getActiveOrder().setTrack(track);
        }
    }

    public boolean isMultiOrderEnabled() {
        return AppSettings.isUseSimultaneousOrders();
    }

    public Single<Boolean> checkOrderCodeAsync(String code) {
        return Single.fromCallable(() -> checkOrderCode(code));
    }

    public Set getOrderIds() {
        return OrderStorage.getOrderIds();
    }

    public List getCrewTypesUnmodifiable() {
        return Collections.unmodifiableList(OrderChangeChecker.getUncreatedItems());
    }

    public boolean isOrderUpdated() {
        CreatedOrder order = getActiveOrder();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (order != null && !TextUtils.isEmpty(vtmKey)) {
            return OrderStorage.isOrderUpdated(String.valueOf(order.getOrderId()), vtmKey);
        }
        return false;
    }

    public void saveOrderPair(String first, String second) {
        OrderStorage.saveOrderPair(first, second);
    }

    public void setOrderConfirmed(boolean confirmed) {
        CreatedOrder order = getActiveOrder();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (order != null && !TextUtils.isEmpty(vtmKey)) {
            OrderStorage.setOrderConfirmed(String.valueOf(order.getOrderId()), vtmKey, confirmed);
        }
    }

    public boolean canUsePrivilege() {
        return AppSettings.isPrivilegeEnabled();
    }

    /**
     * Whether orders already existed is read now, before the new order joins them, and is passed
     * on to the analytics. The token is also read now.
     */
    public Single<OrderForCreatingResponse> createOrder() {
        String token = AuthManager.getInstance().getAccessToken();
        boolean isMultiOrder = hasOrdersList();
        return Single.fromCallable(() -> requestOrderCreation(token))
                .flatMap(response -> buildSavedAddresses(response))
                .map(response -> handleOrderCreated(isMultiOrder, (OrderForCreatingResponse) response))
                .map(response -> checkCreatedOrder((OrderForCreatingResponse) response));
    }

    public long getLastMessageTime() {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0L) {
            String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
            return chatManager.getLastMessageTime(order.getOrderId(), vtmKey);
        }
        return 0L;
    }

    public List getCrewTypesAll() {
        return Collections.unmodifiableList(OrderChangeChecker.getCreatedItems());
    }

    /**
     * true when there is no draft.
     */
    public boolean isPreCostRequested() {
        UncreatedOrder order = uncreatedOrder;
        if (order != null) {
            return order.isPreCostRequested();
        }
        return true;
    }

    public void markChatClosed() {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0L) {
            String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
            chatManager.markChatClosed(order.getOrderId(), vtmKey);
        }
    }

    public void saveOrderTime(long time) {
        CreatedOrder order = getActiveOrder();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (order != null && !TextUtils.isEmpty(vtmKey)) {
            OrderStorage.saveOrderTime(String.valueOf(order.getOrderId()), vtmKey, time);
        }
    }

    public boolean isPromoCodeEnabled() {
        return AppSettings.isPromoCodeEnabled();
    }

    public void resetSession() {
        OrderSupport.reset();
    }

    /**
     * Each comma-separated token is trimmed and stripped of non-digits. Example: " 12, a3 ,,x"
     * gives 12 and 3: StringTokenizer skips the empty run between commas, and "x" becomes empty. A
     * number too large for a long is logged and skipped.
     */
    public List getConfiguredIdList() {
        String idsString = AppSettings.getAttributeIds();
        List list = new ArrayList<>();
        if (idsString != null && !idsString.isEmpty()) {
            StringTokenizer tokenizer = new StringTokenizer(idsString, ",");
            while (tokenizer.hasMoreElements()) {
                String token = tokenizer.nextToken().trim().replaceAll("\\D", "");
                if (!token.isEmpty()) {
                    try {
                        list.add(Long.valueOf(Long.parseLong(token)));
                    } catch (NumberFormatException e) {
                        Logger2.getInstance().logException(e);
                    }
                }
            }
        }
        return list;
    }

    public void setUpdatedOrderById(long orderId) {
        setUpdatedOrder(new UpdatedOrder(orderId));
    }

    /**
     * Stops need both the stops and the destination settings, and a crew type selection that
     * doesn't restrict them.
     */
    public boolean canAddStops() {
        return AppSettings.isUseStops() && AppSettings.isUseDestination()
                && !CrewTypesCache.getInstance().isStopsRestricted();
    }

    public void removeOrderLater(long orderId) {
        OrderStorage.removeOrderLater(orderId);
    }

    public void setTripStarted(boolean tripStarted) {
        isTripStarted = tripStarted;
    }

    public boolean isReferralEnabled() {
        return AppSettings.isReferralEnabled();
    }

    public int getOrderLimit() {
        return AppSettings.getOrderLimit();
    }

    /**
     * OrderChangeChecker rebuilds the current dialog state, created if needed, from the response
     * and the draft.
     */
    public void setCreatingResponse(OrderForCreatingResponse response) {
        orderDialogHolder = OrderChangeChecker.buildCreatingState(response, uncreatedOrder, getOrderDialog());
    }

    /**
     * The active order comes first, then the draft. False when neither exists.
     */
    public boolean isOrderPrior() {
        CreatedOrder order = getInstance().getActiveOrder();
        if (order != null) {
            return order.isPrior();
        }
        UncreatedOrder newOrder = getInstance().getUncreatedOrder();
        if (newOrder != null) {
            return newOrder.isPrior();
        }
        return false;
    }

    /** The nearest crews' arrival time means nothing for a pre-order draft: its crew comes at the ordered time. */
    public boolean isEstimateSuppressed() {
        UncreatedOrder order = uncreatedOrder;
        return order != null && order.isPrior();
    }

    /** The crew type menu goes by super groups (a group opens its member types) when the service has them. */
    public boolean isRemoteOrderEnabled() {
        return CrewTypesCache.getInstance().hasSuperGroups();
    }

    /** The company's app mode: 0 (also when unset) is the full order form, 1 the fast one. */
    public boolean isFullModeEnabled() {
        return AppSettings.isModeZero();
    }

    private boolean openedFromList;

    /** Set when the order screen is opened for an order picked from the current orders list. */
    public void setOpenedFromList(boolean openedFromList) {
        this.openedFromList = openedFromList;
    }

    public boolean isOpenedFromList() {
        return openedFromList;
    }

    private boolean orderCreating;

    /** Set while the order being created goes through its checks and the create request. */
    public void setOrderCreating(boolean orderCreating) {
        this.orderCreating = orderCreating;
    }

    public boolean isOrderCreating() {
        return orderCreating;
    }

    /** The favourite addresses are published as launcher shortcuts, which Android has from 7.1 on. */
    public boolean isShortcutsEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    public boolean isFastMode() {
        return AppSettings.isModeOne();
    }

    public boolean isPreliminaryCostEnabled() {
        return AppSettings.isUseCalcOrderCost();
    }

    /** The car search acceleration screen (OrderAccelerationsView) is offered. */
    public boolean isAccelerationEnabled() {
        return AppSettings.isUseCarSearchAccelerationDialog();
    }

    /** The main screen opens on the pre-screen (the route step) before the address is picked. */
    public boolean canUseRoute() {
        return AppSettings.isEnablePrevDisplay();
    }

    /** The entrance field setting is 2: the departure entrance must be filled in (any non-zero value shows the field). */
    public boolean isEntranceRequired() {
        return AppSettings.isEntranceFieldTypeTwo();
    }

    /** The cost is asked for again before the order is created, so a changed cost is confirmed. */
    public boolean shouldCheckCostChange() {
        return AppSettings.isUseForcedCostRequestBeforeCreatingOrder();
    }

    public void removeOrderState(long orderId) {
        OrderStorage.removeOrderState(String.valueOf(orderId));
    }

    public void setComment(String comment) {
        uncreatedOrder.setComment(comment != null ? comment.trim() : null);
    }

    public boolean isFeedbackEnabled() {
        return AppSettings.isUseClientFeedbackAttributes();
    }

    /**
     * The active order is cleared before resetState, which keeps the shared order list but builds
     * a new draft and new helpers.
     */
    public void resetAll() {
        clearActiveOrder();
        resetState();
    }

    public boolean isOrderStateMatch(String state) {
        return OrderStorage.isOrderStateMatch(state);
    }

    /**
     * Three closing states count; any other state, or no order, gives false.
     */
    public boolean isOrderFinishedOrCanceled() {
        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return false;
        }
        return order.getState() != null && (order.getState().equals("finished") || order.getState().equals("aborted")
                || order.getState().equals("pay_type_defined"));
    }

    public boolean isPrize() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            return order.isPrize();
        }
        return false;
    }

    public void markChatRead() {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0L) {
            String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
            chatManager.markChatRead(order.getOrderId(), vtmKey);
        }
    }

    public void saveStateCopy(String orderState) {
        OrderStorage.saveStateCopy(orderState);
    }

    /**
     * With the hide setting off, the wider canUserCancel states apply; with it on, only the strict
     * ones do.
     */
    public boolean canCancelOrder() {
        if (isNotCancellable()) {
            return canUserCancel();
        }
        return canCancelStrict();
    }

    public boolean isOrderHistoryEnabled() {
        return AppSettings.isOrderHistoryEnabled();
    }

    public boolean isChatUnread() {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0L) {
            String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
            return chatManager.hasUnreadMessages(order.getOrderId(), vtmKey);
        }
        return false;
    }

    /**
     * For partner or delivery crew types, only the first backed-up address is restored. Copies go
     * into the draft and the backup is then emptied. Nothing happens with a null or empty backup.
     */
    public void restoreAddresses() {
        List backup = addressesBackup;
        if (backup != null && !backup.isEmpty()) {
            UncreatedOrder order = uncreatedOrder;
            if (order != null) {
                order.clearAllAddresses();
                List<AddressBeforeCreating> addresses = new ArrayList<>(addressesBackup.size());
                if (addressesBackup.size() > 1 && (CrewTypesCache.getInstance().isPartnerSelected()
                        || CrewTypesCache.getInstance().isDeliverySelected())) {
                    // addressesBackup becomes a view of its first element, and the clear below
                    // empties that view too.
                    addressesBackup = addressesBackup.subList(0, 1);
                }
                for (AddressBeforeCreating address : (List<AddressBeforeCreating>) addressesBackup) {
                    addresses.add(AddressBeforeCreating.copyFrom(address));
                }
                uncreatedOrder.setAddresses(addresses);
            }
            addressesBackup.clear();
        }
    }

    public void setAuctionActive(boolean auctionActive) {
        isAuctionActive = auctionActive;
    }
}
