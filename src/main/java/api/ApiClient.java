/*
 * Turns each caller request into a named API method plus query parameters and an optional JSON
 * body, and runs it synchronously through one of two injected Retrofit services. Typed wrappers
 * build parameter maps with tokenParams, putIfNotNull and photoSize, then hand them to get or
 * post, which use apiService; the two address searches call taxophoneApi directly, and getGarlaVex
 * asks apiService for a raw JsonElement. Every call goes through execute, which logs the request,
 * sets limitedMode when the call fails and clears it on any answer. The cache predicates read that
 * flag and remember when cached data stood in, so isForceReload can ask for a refresh after
 * recovery; a successful getRequirements ends that request.
 */
package api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import app.logging.Logger2;

import auth.AuthManager;

import retrofit2.Call;
import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

/**
 * Synchronous client of the taxi caller API. Each call runs on the calling thread and returns the
 * server's {@code {"code", "data"}} answer, or null when the server could not be reached; callers
 * read the code and the data themselves. The two services are injected (injectApiClient): the
 * address requests go through taxophoneApi, everything else through apiService.
 */
public class ApiClient {

    /**
     * Tag passed to Logger2 with each logged request and response of this client.
     */
    private static final String TAG = "TAXOPHONE_API";

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile ApiClient instance;

    /** Service for the address requests (TaxophoneApiHolderB). */
    public TaxophoneApiService taxophoneApi;

    /** Service for all other requests (TaxophoneApiHolder). */
    public TaxophoneApiService apiService;

    /** Set while the server does not answer: the app then works from its cached data. */
    private volatile boolean limitedMode;

    /** Set once cached data was used in limited mode, so that it is reloaded once the server answers. */
    private volatile boolean cacheUsedWhileLimited;

    /**
     * Lazy singleton: once the instance exists, the unsynchronized first check skips the lock; the
     * second check inside the lock keeps two racing threads from both creating one.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    /** The payment details request (setOrderPaymentDetails) goes through the same client. */
    public static ApiClient getPaymentService() {
        return getInstance();
    }

    /**
     * Until this is called, or after it is given null, searchAddresses and findNearbyAddresses
     * return null without sending anything.
     */
    public void injectTaxophoneApi(TaxophoneApiService service) {
        this.taxophoneApi = service;
    }

    /**
     * Until this is set, get, post and getGarlaVex return null, so every wrapper built on them
     * does too, and limitedMode is left unchanged.
     */
    public void injectApiService(TaxophoneApiService service) {
        this.apiService = service;
    }

    // region Cache and mode flags

    public boolean isLimitedModeEnabled() {
        // Reflects only the outcome of the latest request run by execute; it starts false, so
        // before any request the client is not in limited mode.
        return limitedMode;
    }

    /** Cached customization is used instead of a request while the server does not answer. */
    public boolean isCacheActual() {
        return useCache();
    }

    /** Cached crew types are used instead of a request while the server does not answer. */
    public boolean canUseCachedData() {
        return useCache();
    }

    /** The cached company card is used instead of a request while the server does not answer. */
    public boolean isCacheEnabled() {
        return useCache();
    }

    /** Data taken from the cache in limited mode is reloaded once the server answers again. */
    public boolean isForceReload() {
        // Example: a request fails, so limitedMode is true; isCacheActual is then called and sets
        // cacheUsedWhileLimited; a later request gets an answer and clears limitedMode, so this
        // returns true until a successful getRequirements clears the remembered flag.
        return cacheUsedWhileLimited && !limitedMode;
    }

    /**
     * Shared by the three cache predicates: any of them called while limitedMode is set records
     * that cached data was chosen, which isForceReload later reads. The flag is set on every such
     * call.
     */
    private boolean useCache() {
        if (limitedMode) {
            cacheUsedWhileLimited = true;
        }
        return limitedMode;
    }

    // endregion

    // region Auth

    /** Checks the session of the token; 100 asks for a new login from the stored credentials. */
    public Response<JsonObject> sendConfirmationCode(String token, String gateOwner, String newPhone) {
        // Starts from the token map, so auth_token comes first; the owner and phone are added only
        // when non-null, so absent values are left out of the query instead of being sent as the
        // text "null".
        Map<String, String> params = tokenParams(token);
        putIfNotNull(params, "payment_gate_owner", gateOwner);
        putIfNotNull(params, "new_phone", newPhone);
        return get(TaxophoneApiParamsKeeper.getCheckAuthRequest(), params);
    }

    /** Deletes the account of the token; 0 means the account is gone. */
    public Response<JsonObject> checkAuthorization(String token) {
        // The token goes in the query and the body is an empty JSON object.
        return post(TaxophoneApiParamsKeeper.getDeleteAccountRequest(), tokenParams(token), new JsonObject());
    }

    /** Sends a confirmation code to the phone. */
    public Response<JsonObject> resendCode(String carNumber, String phone) {
        // No token is sent: the phone and car number travel in the body and the query map is
        // empty.
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("car_number", carNumber);
        return post(TaxophoneApiParamsKeeper.getStartAuthRequest(), new LinkedHashMap<>(), body);
    }

    /** Logs in with the login (phone) and the password (the confirmation code); answers data.auth_token. */
    public Response<JsonObject> authorize(String gateOwner, String login, String password, String workDone,
                                          String newPhone, String companyId, boolean askCode) {
        // askCode is added as a JSON boolean and the other fields as strings; no token is sent,
        // since the answer carries one.
        JsonObject body = new JsonObject();
        body.addProperty("payment_gate_owner", gateOwner);
        body.addProperty("login", login);
        body.addProperty("password", password);
        body.addProperty("work_done", workDone);
        body.addProperty("new_phone", newPhone);
        body.addProperty("company_id", companyId);
        body.addProperty("ask_code", askCode);
        return post(TaxophoneApiParamsKeeper.getFinishAuthRequest(), new LinkedHashMap<>(), body);
    }

    /** Logs in with the phone alone; askCode also sends a confirmation code. */
    public Response<JsonObject> authorizeByPhone(String gateOwner, String login, String newPhone, String companyId,
                                                 boolean askCode) {
        // Same body as authorize without password and work_done.
        JsonObject body = new JsonObject();
        body.addProperty("payment_gate_owner", gateOwner);
        body.addProperty("login", login);
        body.addProperty("new_phone", newPhone);
        body.addProperty("company_id", companyId);
        body.addProperty("ask_code", askCode);
        return post(TaxophoneApiParamsKeeper.getAuthorizationRequest(), new LinkedHashMap<>(), body);
    }

    // endregion

    // region Company, cities and reference data

    public Response<JsonElement> getGarlaVex() {
        // Checks apiService itself instead of going through get, because this request reads the
        // answer as a JsonElement rather than a JsonObject.
        if (apiService == null) {
            return null;
        }
        return execute(apiService.getElement(TaxophoneApiParamsKeeper.getGroupRequest(), new LinkedHashMap<>()));
    }

    /**
     * No query parameters at all.
     */
    public Response<JsonObject> requestCustomization() {
        return get(TaxophoneApiParamsKeeper.getOptionsRequest(), new LinkedHashMap<>());
    }

    public Response<JsonObject> getBradaDex(String userToken) {
        // Sends only the user's token; with a null token the query is empty.
        return get(TaxophoneApiParamsKeeper.getTaxiInfoRequest(), tokenParams(userToken));
    }

    public Response<JsonObject> getRequirements() {
        // A successful answer here is the only place that clears cacheUsedWhileLimited, which ends
        // the reload request that isForceReload reports.
        Response<JsonObject> response = get(TaxophoneApiParamsKeeper.getRequirementsRequest(), new LinkedHashMap<>());
        // isSuccessful means an HTTP 2xx status; a null result from a failed call, or an error
        // status, leaves the flag as it was.
        if (response != null && response.isSuccessful()) {
            cacheUsedWhileLimited = false;
        }
        return response;
    }

    public Response<JsonObject> getCrewGroups() {
        return get(TaxophoneApiParamsKeeper.getCrewGroupsRequest(), new LinkedHashMap<>());
    }

    /** The version of the service's public transport data; its routes, stops and day types carry it too. */
    public Response<JsonObject> getRoutesVersion(String vtmKey) {
        return get(TaxophoneApiParamsKeeper.getRoutesVersion(), vtmParams(vtmKey));
    }

    public Response<JsonObject> getRoutes(String vtmKey) {
        return get(TaxophoneApiParamsKeeper.getRoutes(), vtmParams(vtmKey));
    }

    public Response<JsonObject> getRouteStops(String vtmKey) {
        return get(TaxophoneApiParamsKeeper.getRouteStops(), vtmParams(vtmKey));
    }

    public Response<JsonObject> getWorkCalendarDayTypes(String vtmKey) {
        return get(TaxophoneApiParamsKeeper.getWorkCalendarDayTypes(), vtmParams(vtmKey));
    }

    /**
     * With a null key the map stays empty and the request goes out with no parameters.
     */
    private static Map<String, String> vtmParams(String vtmKey) {
        Map<String, String> params = new LinkedHashMap<>();
        putIfNotNull(params, "vtm_key", vtmKey);
        return params;
    }

    // endregion

    // region Crews

    public Response<JsonObject> getCrewsInfo(String token) {
        return get(TaxophoneApiParamsKeeper.getCrewsCoordsRequest(), tokenParams(token));
    }

    public Response<JsonObject> getCrewsByRequest(String token, JsonObject request) {
        // The request object is sent unchanged as the body; only the token goes in the query.
        return post(TaxophoneApiParamsKeeper.getOptimalCrewsRequest(), tokenParams(token), request);
    }

    public Response<JsonObject> getCrewTracks(String vtmKey, String token, String deviceId, Double radius,
                                              Double longitude, Double latitude, String addresses, String crewTypeId,
                                              boolean crewsFilterAllowed, boolean noFilterCrews, Integer interval) {
        // Optional values are skipped when null; numbers go through String.valueOf, so a radius of
        // 1.5 is sent as "1.5" and an interval of 10 as "10".
        Map<String, String> params = tokenParams(token);
        putIfNotNull(params, "vtm_key", vtmKey);
        putIfNotNull(params, "device_id", deviceId);
        putIfNotNull(params, "radius", radius);
        putIfNotNull(params, "lon", longitude);
        putIfNotNull(params, "lat", latitude);
        putIfNotNull(params, "addresses", addresses);
        putIfNotNull(params, "crew_group_id", crewTypeId);
        // These two booleans are always sent, as "true" or "false".
        params.put("crews_filter_allowed", String.valueOf(crewsFilterAllowed));
        params.put("no_filter_crews", String.valueOf(noFilterCrews));
        putIfNotNull(params, "interval", interval);
        return get(TaxophoneApiParamsKeeper.getCrewsTracksRequest(), params);
    }

    public Response<JsonObject> getCarPhotoByCarId(String token, String carId, int width, int height) {
        // photoSize writes width and height into the token map and returns the same map, so car_id
        // is added after them.
        Map<String, String> params = photoSize(tokenParams(token), width, height);
        params.put("car_id", carId);
        return get(TaxophoneApiParamsKeeper.getCarPhotoRequest(), params);
    }

    public Response<JsonObject> getCarPhotoByCrewId(String token, String crewId, int width, int height) {
        Map<String, String> params = photoSize(tokenParams(token), width, height);
        params.put("crew_id", crewId);
        return get(TaxophoneApiParamsKeeper.getCarPhotoRequest(), params);
    }

    public Response<JsonObject> getDriverPhoto(String token, String driverId, int size) {
        // One size is used for both sides, so the driver photo is requested square, for example
        // 120 by 120.
        Map<String, String> params = photoSize(tokenParams(token), size, size);
        params.put("driver_id", driverId);
        return get(TaxophoneApiParamsKeeper.getDriverPhotoRequest(), params);
    }

    // endregion

    // region Addresses

    public Response<JsonObject> searchAddresses(boolean getStreets, boolean getPoints, boolean searchCityOnly,
                                                String query, String houseNumber, String cityName, String userLanguage,
                                                boolean searchInGoogle, boolean searchInTm, boolean searchIn2Gis,
                                                boolean searchInMapMd, Double cityRadius, Double cityBoundsRadius,
                                                Double cityMinRadius, String sessionToken) {
        // The query is built before the service check, so with no taxophoneApi the map is
        // discarded and null is returned.
        Map<String, String> params = new LinkedHashMap<>();
        // The boolean flags are always sent; the search text, city, language, radii and session
        // token only when non-null.
        params.put("get_streets", String.valueOf(getStreets));
        params.put("get_points", String.valueOf(getPoints));
        params.put("search_city_only", String.valueOf(searchCityOnly));
        putIfNotNull(params, "street", query);
        putIfNotNull(params, "house", houseNumber);
        putIfNotNull(params, "city", cityName);
        putIfNotNull(params, "lang", userLanguage);
        params.put("search_in_google", String.valueOf(searchInGoogle));
        params.put("search_in_tm", String.valueOf(searchInTm));
        params.put("search_in_2gis", String.valueOf(searchIn2Gis));
        params.put("search_in_mapmd", String.valueOf(searchInMapMd));
        putIfNotNull(params, "city_radius", cityRadius);
        putIfNotNull(params, "city_bounds_radius", cityBoundsRadius);
        putIfNotNull(params, "city_min_radius", cityMinRadius);
        putIfNotNull(params, "session_token", sessionToken);
        if (taxophoneApi == null) {
            return null;
        }
        // Goes to taxophoneApi rather than apiService, yet still through execute, so a failure
        // here also switches limitedMode on and an answer clears it.
        return execute(taxophoneApi.get(TaxophoneApiParamsKeeper.getAddressesLikeRequest(), params));
    }

    public Response<JsonObject> findNearbyAddresses(JsonObject request) {
        if (taxophoneApi == null) {
            return null;
        }
        // The request JSON is the whole body; no token or query parameter is added.
        return execute(taxophoneApi.post(TaxophoneApiParamsKeeper.getAddressesInRadiusRequest(), new LinkedHashMap<>(), request));
    }

    // endregion

    // region Orders

    /** The guid makes a repeated create of the same order return the order already created. */
    public Response<JsonObject> createOrder(String token, String guid, JsonObject order) {
        Map<String, String> params = tokenParams(token);
        // Unlike the optional fields elsewhere, guid is put in the map directly rather than
        // through putIfNotNull.
        params.put("guid", guid);
        return post(TaxophoneApiParamsKeeper.getCreateOrderRequest(), params, order);
    }

    public Response<JsonObject> getOrderState(String token, String orderId, boolean agreeRecreatingOrder, String trackTime,
                                              boolean needTrack, boolean requestCrewTracks, boolean requestCrewTracksPoints,
                                              boolean disableChatImages, String completeDeliveryIds, String disabledVtms) {
        // order_id and the boolean flags are always present; the track time, delivery ids and
        // disabled keys only when given.
        Map<String, String> params = tokenParams(token);
        params.put("order_id", orderId);
        params.put("agree_recreating_order", String.valueOf(agreeRecreatingOrder));
        putIfNotNull(params, "track_time", trackTime);
        params.put("need_track", String.valueOf(needTrack));
        // The query names differ from the argument names: requestCrewTracks goes as
        // need_crew_tracks and requestCrewTracksPoints as need_crew_tracks_points.
        params.put("need_crew_tracks", String.valueOf(requestCrewTracks));
        params.put("need_crew_tracks_points", String.valueOf(requestCrewTracksPoints));
        params.put("disable_chat_images", String.valueOf(disableChatImages));
        putIfNotNull(params, "complete_delivery_ids", completeDeliveryIds);
        putIfNotNull(params, "disabled_vtms", disabledVtms);
        return get(TaxophoneApiParamsKeeper.getOrderStateRequest(), params);
    }

    public Response<JsonObject> getOrdersState(String token, boolean disableChatImages, String agent, String vtmKey) {
        Map<String, String> params = tokenParams(token);
        params.put("disable_chat_images", String.valueOf(disableChatImages));
        putIfNotNull(params, "agent", agent);
        putIfNotNull(params, "vtm_key", vtmKey);
        return get(TaxophoneApiParamsKeeper.getMyOrdersRequest(), params);
    }

    public Response<JsonObject> cancelOrder(String token, JsonObject request) {
        // This and the following order actions post the caller's JSON as the body with only
        // auth_token in the query; they differ only in the method name they send.
        return post(TaxophoneApiParamsKeeper.cancelOrderRequest(), tokenParams(token), request);
    }

    public Response<JsonObject> confirmOrder(String token, JsonObject request) {
        return post(TaxophoneApiParamsKeeper.clientFinishOrderRequest(), tokenParams(token), request);
    }

    public Response<JsonObject> updateOrder(String token, JsonObject request) {
        return post(TaxophoneApiParamsKeeper.updateOrderRequest(), tokenParams(token), request);
    }

    public Response<JsonObject> setCrew(String token, JsonObject request) {
        return post(TaxophoneApiParamsKeeper.setCrewRequest(), tokenParams(token), request);
    }

    public Response<JsonObject> sendAuctionRequest(String token, JsonObject request) {
        return post(TaxophoneApiParamsKeeper.acceptAuctionRequest(), tokenParams(token), request);
    }

    public Response<JsonObject> cancelAuctionRequest(String token, JsonObject request) {
        return post(TaxophoneApiParamsKeeper.cancelAuctionRequest(), tokenParams(token), request);
    }

    public Response<JsonObject> connectToDriver(String token, JsonObject request) {
        return post(TaxophoneApiParamsKeeper.connectClientAndDriverRequest(), tokenParams(token), request);
    }

    public Response<JsonObject> sendDriverNotice(String token, JsonObject request) {
        return post(TaxophoneApiParamsKeeper.clientIsComingRequest(), tokenParams(token), request);
    }

    public Response<JsonObject> fetchClientAgreement(String token, long orderId) {
        Map<String, String> params = tokenParams(token);
        // The numeric id becomes text through String.valueOf, so 12345 is sent as "12345".
        params.put("order_id", String.valueOf(orderId));
        return get(TaxophoneApiParamsKeeper.getClientAgreementRequest(), params);
    }

    public Response<JsonObject> fetchOrderRoute(long orderId, String token, String vtmKey) {
        Map<String, String> params = tokenParams(token);
        params.put("order_id", String.valueOf(orderId));
        putIfNotNull(params, "vtm_key", vtmKey);
        return get(TaxophoneApiParamsKeeper.getFactOrderRouteRequest(), params);
    }

    public Response<JsonObject> fetchOrderFrameUrl(String orderId, String token, String groupKey) {
        Map<String, String> params = tokenParams(token);
        // Here the order id is already a string and is put directly.
        params.put("order_id", orderId);
        putIfNotNull(params, "group_key", groupKey);
        return get(TaxophoneApiParamsKeeper.getOrderFrameUrlRequest(), params);
    }

    // endregion

    // region Feedback and history

    public Response<JsonObject> sendFeedback(String token, JsonObject request) {
        return post(TaxophoneApiParamsKeeper.feedBackRequest(), tokenParams(token), request);
    }

    public Response<JsonObject> uploadOrderPhoto(String token, JsonObject request) {
        return post(TaxophoneApiParamsKeeper.feedBackPhotoRequest(), tokenParams(token), request);
    }

    public Response<JsonObject> getOrderPhoto(String token, long orderId, int index) {
        Map<String, String> params = tokenParams(token);
        params.put("order_id", String.valueOf(orderId));
        params.put("number", String.valueOf(index));
        return get(TaxophoneApiParamsKeeper.getFeedBackPhotoRequest(), params);
    }

    /** Orders of the signed-in client: one order by id or number, or those of durationDays from dateFrom. */
    public Response<JsonObject> getOrdersHistory(String orderId, boolean showByOrderNumber, String dateFrom, int durationDays) {
        // Unlike most wrappers, the token is read from AuthManager at call time instead of being
        // passed in; deleteOrderFromHistory does the same.
        Map<String, String> params = tokenParams(AuthManager.getInstance().getAccessToken());
        putIfNotNull(params, "order_id", orderId);
        // show_by_order_number and duration_days are always sent, so a durationDays of 0 goes out
        // as "0".
        params.put("show_by_order_number", String.valueOf(showByOrderNumber));
        putIfNotNull(params, "date_from", dateFrom);
        params.put("duration_days", String.valueOf(durationDays));
        return get(TaxophoneApiParamsKeeper.getOrdersHistoryRequest(), params);
    }

    public Response<JsonObject> deleteOrderFromHistory(String orderId, JsonObject request) {
        Map<String, String> params = tokenParams(AuthManager.getInstance().getAccessToken());
        params.put("order_id", orderId);
        return post(TaxophoneApiParamsKeeper.deleteOrderFromHistoryRequest(), params, request);
    }

    // endregion

    // region News

    public Response<JsonObject> getNews(String token, String vtmKey) {
        Map<String, String> params = tokenParams(token);
        putIfNotNull(params, "vtm_key", vtmKey);
        return get(TaxophoneApiParamsKeeper.getNewsRequest(), params);
    }

    // endregion

    // region Promo and referral codes

    /** Activates the code the client typed (a promo code or another client's referral code). */
    public Response<JsonObject> checkPromoCode(String token, String code) {
        Map<String, String> params = tokenParams(token);
        params.put("promo_code", code);
        // The code goes in the query with an empty JSON body; this posts to the same method name
        // that getClientPromoCodes reads.
        return post(TaxophoneApiParamsKeeper.getClientPromoCodesRequest(), params, new JsonObject());
    }

    /** The codes the client has activated, for a wallet type. */
    public Response<JsonObject> getClientPromoCodes(String token, int walletType) {
        Map<String, String> params = tokenParams(token);
        // The wallet type is sent as its number in text, so 2 becomes "2".
        params.put("wallet_type", String.valueOf(walletType));
        return get(TaxophoneApiParamsKeeper.getClientPromoCodesRequest(), params);
    }

    // endregion

    // region Payments

    public Response<JsonObject> sendPayment(String token, JsonObject request) {
        // The payment JSON is the whole body; only the token goes in the query.
        return post(TaxophoneApiParamsKeeper.setOrderPaymentDetailsRequest(), tokenParams(token), request);
    }

    public Response<JsonObject> createInvoice(String token, JsonObject request) {
        return post(TaxophoneApiParamsKeeper.createInvoiceForPaymentRequest(), tokenParams(token), request);
    }

    // endregion

    // region Requests

    /**
     * A read request: the method name from TaxophoneApiParamsKeeper and its query parameters (the
     * session token as "auth_token"). Null when the service is not injected or the server is not
     * reached.
     */
    public Response<JsonObject> get(String method, Map<String, String> params) {
        // Returns null here without touching limitedMode, so a missing service is not taken for an
        // unreachable server.
        if (apiService == null) {
            return null;
        }
        return execute(apiService.get(method, params));
    }

    /** A request with a JSON body; see {@link #get}. */
    public Response<JsonObject> post(String method, Map<String, String> params, JsonObject body) {
        if (apiService == null) {
            return null;
        }
        // A null body is replaced with an empty JSON object, so the service always receives a
        // body.
        return execute(apiService.post(method, params, body != null ? body : new JsonObject()));
    }

    /** Query parameters holding the session token. */
    public static Map<String, String> tokenParams(String token) {
        // LinkedHashMap keeps insertion order, so auth_token stays first in every query built on
        // this map; a null token leaves the map empty.
        Map<String, String> params = new LinkedHashMap<>();
        putIfNotNull(params, "auth_token", token);
        return params;
    }

    /**
     * Changes and returns the given map, so it can wrap tokenParams in one expression.
     */
    private static Map<String, String> photoSize(Map<String, String> params, int width, int height) {
        params.put("width", String.valueOf(width));
        params.put("height", String.valueOf(height));
        return params;
    }

    /**
     * Non-null values are stored through String.valueOf: 3.0 becomes "3.0" and true becomes
     * "true".
     */
    private static void putIfNotNull(Map<String, String> params, String name, Object value) {
        if (value != null) {
            params.put(name, String.valueOf(value));
        }
    }

    private <T> Response<T> execute(Call<T> call) {
        // The request is logged before it is sent, so a call that then fails still leaves its
        // request in the log.
        Logger2.getInstance().logRequest(call.request(), TAG);
        try {
            // call.execute blocks the calling thread; any response, even an HTTP error status,
            // counts as the server answering and clears limitedMode.
            Response<T> response = call.execute();
            limitedMode = false;
            Logger2.getInstance().logResponse(response, TAG);
            return response;
        } catch (IOException | RuntimeException e) {
            limitedMode = true;
            Logger2.getInstance().logException(e);
            return null;
        }
    }

    // endregion
}
