/*
 * Fetches crew, car and driver data from the server through ApiClient and turns it into lists of
 * CrewInfo for RxJava subscribers. Each public stream wraps a private poller built on
 * Flowable.interval (every 30 s, every 60 s, or at CrewsManager's last-update period) or a
 * one-shot Single. Each emission runs a blocking fetch, then a filter that drops null crews and
 * crews whose group id is in CrewTypesCache.getJaldaToIds(); every stream but the filtered-info
 * one also drops crews in state on_break. Each fetch sends the AuthManager access token, checks
 * the JSON "code" field and reads "data" with Gson, failing with IOException, ApiErrorException or
 * AuthCode109Exception. Track loading shares state with CrewsManager: it reads the saved track
 * time and radius, then stores the request duration and the earliest last key point time for the
 * next request.
 */
package ru.zenrenix.taxophone.provider.crews_provider.internal;

import android.location.Location;
import android.text.TextUtils;

import requirements.RequirementsRepository;

import app.tracking.CrewTypesCache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import app.crews.CrewsManager;

import routes.RouteManager;

import app.order.OrderProvider;

import io.reactivex.Flowable;
import io.reactivex.Single;

import city.CityResolver;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import tellato.VtmSelector;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthCodeTimer;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.crews_provider.models.AvailableCrewInfoRequest;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewTracksResponse;
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;

import auth.AuthManager;

import app.logging.Logger2;

import api.ApiErrorException;

import api.ApiClient;

import clientinfo.ClientInfoManager;

/**
 * Слой загрузки данных о машинах парка с сервера.
 * <p>
 * Изолирует все HTTP-взаимодействия с API сервера: загрузка треков машин, информации о машинах,
 * фотографий автомобилей и водителей.
 */
public abstract class CrewsLoader {

    // region Публичные фасады

    /**
     * Создаёт поток периодической загрузки экипажей по текущему заказу.
     */
    public static Flowable getOrderCrewsStream() {
        // defer gives each subscriber its own interval, so polling starts when that subscriber
        // subscribes and stops when it cancels. An exception thrown by the fetch inside map ends
        // the stream with onError, and polling does not resume on its own.
        return Flowable.defer(CrewsLoader::createOrderCrewsPoller)
                .map(crews -> filterCrewsExcludingBreak((List) crews));
    }

    /**
     * Создаёт поток периодической загрузки доступных экипажей с фильтром по выбранному типу экипажа.
     */
    public static Flowable getAvailableCrewsStream() {
        // Uses fetchAvailableCrews(true), so the request may carry the selected crew type as
        // crewGroupId; see buildAvailableCrewsRequest.
        return Flowable.defer(CrewsLoader::createAvailableCrewsPoller)
                .map(crews -> filterCrewsExcludingBreak((List) crews));
    }

    /**
     * Создаёт поток периодической загрузки информации об экипажах, отфильтрованной по группам.
     */
    public static Flowable getFilteredCrewsStream() {
        // Only stream that keeps on_break crews; filterCrewsByGroup applies only the null check
        // and the group-id check.
        return Flowable.defer(CrewsLoader::createCrewsInfoPoller)
                .map(crews -> filterCrewsByGroup((List) crews));
    }

    /**
     * Однократно загружает доступные экипажи с фильтром по выбранному типу экипажа.
     */
    public static Single fetchCrewsSingle() {
        // Runs one blocking request on whichever scheduler the caller subscribes on. It uses the
        // same path as the 30 s available-crews poller.
        return Single.fromCallable(CrewsLoader::loadCrewsData)
                .map(crews -> filterCrewsExcludingBreak(crews));
    }

    /**
     * Создаёт поток редкой периодической загрузки доступных экипажей.
     */
    public static Flowable getSlowAvailableCrewsStream() {
        // Unlike the 30 s poller, this one calls fetchAvailableCrews(false), so no crewGroupId is
        // added to the request.
        return Flowable.defer(CrewsLoader::createSlowAvailableCrewsPoller)
                .map(crews -> filterCrewsExcludingBreak((List) crews));
    }

    /**
     * Создаёт поток периодической загрузки треков машин.
     */
    public static Flowable getCrewTracksStream() {
        // Not deferred: the period comes from getLastUpdateTime() once, when this method is
        // called, and is read as milliseconds. A later change in CrewsManager only takes effect in
        // a stream built afterwards. With an initial delay of 0, the first track request is sent
        // as soon as the stream is subscribed.
        return Flowable.interval(0, CrewsManager.getInstance().getLastUpdateTime(), TimeUnit.MILLISECONDS)
                .map(time -> loadCrewTracksData(time))
                .map(crews -> filterCrewsExcludingBreak(crews));
    }

    /**
     * Создаёт поток, который однократно подгружает треки.
     */
    public static Single getCrewTracksSingle() {
        // Same fetch as one tick of getCrewTracksStream, including the side effects on
        // CrewsManager (connection timeout and track time).
        return Single.fromCallable(CrewsLoader::fetchCrewTracks)
                .map(crews -> filterCrewsExcludingBreak(crews));
    }

    // endregion

    // region Загрузка экипажей

    private static Publisher createCrewsInfoPoller() {
        // Emits immediately, then every 30000 ms; the tick value is ignored and each tick makes
        // one blocking fetchCrewsInfo request.
        return Flowable.interval(0, 30000L, TimeUnit.MILLISECONDS)
                .map(ignored -> fetchCrewsInfo());
    }

    private static Publisher createAvailableCrewsPoller() {
        // Same 30 s schedule as the info poller, but it loads available crews with crew-type
        // filtering enabled.
        return Flowable.interval(0, 30000L, TimeUnit.MILLISECONDS)
                .map(ignored -> loadAvailableLightCrews());
    }

    private static Publisher createSlowAvailableCrewsPoller() {
        // 60000 ms period, half the rate of the other pollers.
        return Flowable.interval(0, 60000L, TimeUnit.MILLISECONDS)
                .map(time -> loadAvailableCrews(time));
    }

    private static Publisher createOrderCrewsPoller() {
        // Each tick re-reads the active order, so a stream started before an order exists fails
        // with IOException on its first tick.
        return Flowable.interval(0, 30000L, TimeUnit.MILLISECONDS)
                .map(ignored -> fetchCrewsForOrder());
    }

    private static List loadAvailableCrews(Long time) throws IOException {
        // The tick value is not used; false keeps crewGroupId out of the request.
        return fetchAvailableCrews(false);
    }

    private static List loadCrewsData() throws IOException {
        // Passing true lets buildAvailableCrewsRequest add crewGroupId when its other conditions
        // hold.
        return fetchAvailableCrews(true);
    }

    private static List loadCrewTracksData(Long time) throws IOException {
        // The tick value is not used; the track request's start point comes from CrewsManager
        // state instead.
        return fetchCrewTracks();
    }

    private static List loadAvailableLightCrews() throws IOException {
        // Identical call to loadCrewsData; it differs only in being driven by the 30 s poller.
        return fetchAvailableCrews(true);
    }

    // endregion

    // region Внутренние методы загрузки данных

    /**
     * Возвращает false, если типов экипажей больше одного и первый из них скрыт.
     */
    private static boolean isCrewTypeFilterUnneeded() {
        // Also returns true when there is no cache, when the list is null, empty or has one entry,
        // or when the first entry is null. buildAvailableCrewsRequest sets crewGroupId only when
        // this returns true.
        ListCrewTypes crewTypes = CrewTypesCache.getInstance().getCachedCrewTypes();
        if (crewTypes == null) {
            return true;
        }

        List<CrewType> crewTypeList = crewTypes.getCrewTypes();
        boolean hasAtMostOneType =
                (crewTypeList != null && crewTypeList.isEmpty())
                        || (crewTypeList != null && crewTypeList.size() == 1);

        if (hasAtMostOneType) {
            return true;
        }

        if (crewTypeList != null) {
            CrewType firstCrewType = crewTypeList.get(0);
            return (firstCrewType == null || !firstCrewType.isHidden());
        }

        return true;
    }

    /**
     * Возвращает true, если допустима отправка в запросе фильтра только свободных экипажей.
     */
    private static boolean isCrewsFilterAllowed() {
        // With a retry count of exactly 1, fetchCrewTracks sends false for this flag unless a
        // route or bus branch forces it back to true.
        return CrewsManager.getInstance().getRetryCount() != 1;
    }

    /**
     * Загружает фото машины экипажа по ID машины.
     */
    public static CrewInfo fetchCarPhotoByCarId(CrewInfo item, int width, int height) {
        // The guard checks the crew id, while the request uses getCarId(). On null or zero id the
        // item comes back unchanged and no request is made.
        if (item == null || item.getId() == 0) {
            return item;
        }

        String token = AuthManager.getInstance().getAccessToken();
        String carId = String.valueOf(item.getCarId());

        Response<JsonObject> response =
                ApiClient.getInstance().getCarPhotoByCarId(token, carId, width, height);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject json = response.body();
                if (json == null) {
                    item.setCarPhoto(null);
                    return item;
                }

                // Code 0 with a non-empty "data.car_photo" stores that string. Code 107 stores the
                // literal "No photo" marker. Any other code, an empty photo, a failed response or
                // a logged parse error falls through to the null below.
                int code = json.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = json.get("data").getAsJsonObject();
                    String photo = data.get("car_photo").getAsString();

                    if (!TextUtils.isEmpty(photo)) {
                        item.setCarPhoto(photo);
                        return item;
                    }

                } else if (code == 107) {
                    // "No photo" lets callers tell a server answer of "no photo" apart from null,
                    // which means the load failed.
                    item.setCarPhoto("No photo");
                    return item;
                }
            } catch (JsonParseException | IllegalStateException e) {
                Logger2.getInstance().logException(e);
            }
        }

        // Reached on HTTP failure, null response, parse error, unknown code, or code 0 with an
        // empty photo. The same object passed in is returned in every case.
        item.setCarPhoto(null);
        return item;
    }

    /**
     * Загружает фото машины по ID экипажа.
     */
    public static void fetchCarPhotoByCrewId(CrewInfo crew, int width, int height) {
        // Same logic as fetchCarPhotoByCarId, but it keys the request by crew id and only mutates
        // crew, returning nothing.
        if (crew == null || crew.getId() == 0) {
            return;
        }

        String token = AuthManager.getInstance().getAccessToken();
        String crewId = String.valueOf(crew.getId());

        Response<JsonObject> response =
                ApiClient.getInstance().getCarPhotoByCrewId(token, crewId, width, height);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject json = response.body();
                if (json == null) {
                    crew.setCarPhoto(null);
                    return;
                }

                // Code 0 with non-empty "car_photo" sets it, 107 sets the "No photo" marker, and
                // everything else ends with null below.
                int code = json.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = json.get("data").getAsJsonObject();
                    String photo = data.get("car_photo").getAsString();

                    if (!TextUtils.isEmpty(photo)) {
                        crew.setCarPhoto(photo);
                        return;
                    }

                } else if (code == 107) {
                    crew.setCarPhoto("No photo");
                    return;
                }
            } catch (JsonParseException | IllegalStateException e) {
                Logger2.getInstance().logException(e);
            }
        }

        crew.setCarPhoto(null);
    }

    /**
     * Загружает информацию о машинах парка с сервера.
     */
    private static List fetchCrewsInfo() throws IOException {
        // Unlike fetchCrewsForOrder, this sends the token even when it is null and lets the server
        // reject it.
        String token = AuthManager.getInstance().getAccessToken();

        Response<JsonObject> response = ApiClient.getInstance().getCrewsInfo(token);
        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        try {
            JsonObject json = response.body();
            if (json == null) {
                throw new IOException();
            }

            // Here code 109 is tested before ApiErrorException.isApiError, so 109 always produces
            // AuthCode109Exception. fetchAvailableCrews tests the two in the opposite order.
            int code = json.get("code").getAsInt();
            if (code == 0) {
                JsonObject data = json.get("data").getAsJsonObject();
                JsonElement jsonElement = data.get("crews_info").getAsJsonArray();

                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                Type listType = new TypeToken<ArrayList<CrewInfo>>() {
                }.getType();

                // CrewInfo fields marked final are skipped too, because excludeFieldsWithModifiers
                // replaces Gson's default exclusion of only transient and static fields.
                return gson.fromJson(jsonElement, listType);

            } else if (code == 109) {
                throw new AuthCodeTimer.AuthCode109Exception();
            } else if (ApiErrorException.isApiError(code)) {
                throw new ApiErrorException();
            }

        } catch (JsonParseException | IllegalStateException e) {
            Logger2.getInstance().logException(e);
        }

        // Reached after a logged parse error or a non-zero code matched by neither branch above.
        throw new IOException();
    }

    /**
     * Загружает фото водителя экипажа с сервера.
     */
    public static CrewInfo loadDriverPhoto(CrewInfo item, int size) {
        // No null check on item, unlike the car photo loaders, so callers must pass a non-null
        // crew.
        String token = AuthManager.getInstance().getAccessToken();
        String driverId = String.valueOf(item.getDriverId());
        Response<JsonObject> response = ApiClient.getInstance().getDriverPhoto(token, driverId, size);

        if (response == null || !response.isSuccessful()) {
            item.setDriverPhoto(null);
            return item;
        }

        try {
            JsonObject json = response.body();
            if (json == null) {
                item.setDriverPhoto(null);
                return item;
            }

            // Success is code 0 with a non-empty "driver_photo". The "no photo" code here is 119,
            // not 107 as for car photos. Every other outcome leaves driverPhoto null.
            int code = json.get("code").getAsInt();
            if (code == 0) {
                JsonObject data = json.get("data").getAsJsonObject();
                String photo = data.get("driver_photo").getAsString();

                if (!TextUtils.isEmpty(photo)) {
                    item.setDriverPhoto(photo);
                    return item;
                }
            } else if (code == 119) {
                item.setDriverPhoto("No photo");
                return item;
            }

        } catch (JsonParseException | IllegalStateException e) {
            Logger2.getInstance().logException(e);
        }

        item.setDriverPhoto(null);
        return item;
    }

    // endregion

    // region Загрузка данных смежных сущностей

    /**
     * Загружает экипажи, назначенные на заказ.
     */
    private static List fetchCrewsForOrder() throws IOException {
        String token = AuthManager.getInstance().getAccessToken();

        // orderId stays 0 without an active order, and 0 or a negative id means no request JSON is
        // built.
        long orderId = 0;
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            orderId = order.getOrderId();
        }

        Response<JsonObject> response = null;
        boolean orderIsExists = orderId > 0;
        JsonObject requestJson = null;

        if (orderIsExists) {
            requestJson = buildOrderIdJson(orderId);
        }

        // A null token or missing order id leaves response null, which the next check turns into
        // IOException without any network call.
        if (token != null && requestJson != null) {
            response = ApiClient.getInstance().getCrewsByRequest(token, requestJson);
        }

        // This method maps every non-zero code to IOException; it never throws ApiErrorException
        // or AuthCode109Exception.
        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        try {
            JsonObject json = response.body();
            if (json == null) {
                throw new IOException();
            }

            int code = json.get("code").getAsInt();
            if (code == 0) {
                JsonObject data = json.get("data").getAsJsonObject();
                JsonElement jsonElement = data.get("crews_info").getAsJsonArray();

                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                Type listType = new TypeToken<ArrayList<CrewInfo>>() {
                }.getType();

                return gson.fromJson(jsonElement, listType);
            }

        } catch (JsonParseException | IllegalStateException e) {
            Logger2.getInstance().logException(e);
        }

        throw new IOException();
    }

    /**
     * Загружает доступные экипажи с сервера.
     */
    private static List fetchAvailableCrews(boolean includeBreak) throws IOException {
        String token = AuthManager.getInstance().getAccessToken();

        // The flag goes to buildAvailableCrewsRequest as filterByCrewType, so it controls only
        // whether crewGroupId may be added.
        Response<JsonObject> response = ApiClient.getInstance().getCrewsByRequest(token, buildAvailableCrewsRequest(includeBreak));
        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        try {
            JsonObject json = response.body();
            if (json == null) {
                throw new IOException();
            }

            // The request body also carries client, addresses, departure time, comment and
            // requirements from the current uncreated order.
            int code = json.get("code").getAsInt();
            if (code == 0) {
                JsonObject data = json.get("data").getAsJsonObject();
                JsonElement jsonElement = data.get("crews_info").getAsJsonArray();

                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();

                Type listType = new TypeToken<ArrayList<CrewInfo>>() {
                }.getType();

                return gson.fromJson(jsonElement, listType);

            } else if (ApiErrorException.isApiError(code)) {
                throw new ApiErrorException();

            } else if (code == 109) {
                throw new AuthCodeTimer.AuthCode109Exception();
            }

        } catch (JsonParseException | IllegalStateException e) {
            Logger2.getInstance().logException(e);
        }

        throw new IOException();
    }

    // endregion

    // region Вспомогательные методы

    /**
     * Сохраняет самое раннее из времён последних ключевых точек экипажей для последующей загрузки новых точек.
     */
    private static void saveLastKeyPointTime(List<CrewInfo> crews) {
        // The earliest time is kept, not the latest. The next track request then starts at the
        // crew whose data is oldest, so no crew misses points.
        if (crews == null) {
            return;
        }

        Date lastTime = null;
        for (CrewInfo crew : crews) {
            if (crew == null) {
                // Stops the whole scan at the first null crew, so crews after it are not
                // considered.
                break;
            }

            Queue<KeyPoint> crewKeyPoints = crew.getCrewKeyPoints();
            try {
                // Only LinkedList queues are read; any other Queue type throws ClassCastException
                // and that crew is skipped silently.
                LinkedList<KeyPoint> crewKeyPointsList = (LinkedList<KeyPoint>) crewKeyPoints;
                int keyPointsCount = crewKeyPointsList.size();
                if (keyPointsCount > 0) {
                    KeyPoint keyPoint = crewKeyPointsList.getLast();
                    if (keyPoint != null) {
                        Date crewLastTime = keyPoint.getTimeInDateFormat();

                        // compareTo greater than 0 means the stored time is later. Example: last
                        // points at 10:05 and then 10:01 leave 10:01 stored.
                        if (lastTime == null || lastTime.compareTo(crewLastTime) > 0) {
                            lastTime = crewLastTime;
                        }

                    } else {
                        // A null last key point also ends the scan for all remaining crews, not
                        // just this one.
                        break;
                    }
                }
            } catch (ClassCastException ignored) {
            }
        }

        if (lastTime != null) {
            // The time is stored via setTrackTime. fetchCrewTracks reads it back with getTrackTime
            // and sends it as the starting point for the next track request.
            CrewsManager.getInstance().setTrackTime(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(lastTime));
        }
    }

    /**
     * Фильтрует экипажи, исключая машины на перерыве.
     */
    private static List filterCrewsExcludingBreak(List crewsList) {
        // Returns a new list, so the input is not changed. A null input gives an empty list, and
        // each element must be a CrewInfo or the cast fails.
        List crewTypesIds = CrewTypesCache.getInstance().getJaldaToIds();

        List<CrewInfo> newCrewsList = new ArrayList<>();
        if (crewsList != null) {
            for (Object crewObject : crewsList) {
                CrewInfo item = (CrewInfo) crewObject;
                // Crews whose group id appears in getJaldaToIds() are dropped, as in
                // filterCrewsByGroup.
                if (item == null || crewTypesIds.contains(item.getCrewGroupId())) {
                    continue;
                }

                String crewState = item.getState();
                // Exact, case-sensitive match on "on_break".
                if (crewState.equals("on_break")) {
                    continue;
                }

                newCrewsList.add(item);
            }
        }

        return newCrewsList;
    }

    /**
     * Фильтрует экипажи по группе.
     */
    private static List filterCrewsByGroup(List crewsList) {
        // Same as filterCrewsExcludingBreak but keeps crews in any state.
        List crewTypesIds = CrewTypesCache.getInstance().getJaldaToIds();

        List<CrewInfo> newCrewsList = new ArrayList<>();
        if (crewsList != null) {
            for (Object crewObject : crewsList) {
                CrewInfo item = (CrewInfo) crewObject;
                if (item == null || crewTypesIds.contains(item.getCrewGroupId())) {
                    continue;
                }

                newCrewsList.add(item);
            }
        }

        return newCrewsList;
    }

    /**
     * Собирает адреса текущего заказа (созданного или ещё не созданного) для запроса экипажей.
     */
    private static List buildOrderAddresses() {
        // An active (created) order takes priority; the uncreated order is used only when there is
        // none.
        List<AddressAfterCreating> addresses = new ArrayList<>();

        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        if (activeOrder != null) {
            List<AddressAfterCreating> createdAddresses = activeOrder.getAddresses();
            // The blank address goes straight into the result, and the loop then walks an empty
            // list. A missing or empty address list therefore yields exactly one placeholder.
            if (createdAddresses == null) {
                createdAddresses = new ArrayList<>(1);
                addresses.add(new AddressAfterCreating());

            } else if (createdAddresses.isEmpty()) {
                addresses.add(new AddressAfterCreating());
            }

            // Null entries are skipped, so a list of only nulls yields an empty result with no
            // placeholder.
            for (AddressAfterCreating itemObject : createdAddresses) {
                if (itemObject == null) {
                    continue;
                }

                addresses.add(itemObject);
            }

        } else {
            // Assumes a non-null uncreated order whenever there is no active one.
            UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
            List<AddressBeforeCreating> uncreatedAddresses = uncreatedOrder.getAddresses();
            if (uncreatedAddresses == null) {
                uncreatedAddresses = new ArrayList<>(1);
                uncreatedAddresses.add(new AddressBeforeCreating());

            } else if (uncreatedAddresses.isEmpty()) {
                // The placeholder is added into the list returned by getAddresses(), not into a
                // local copy made here.
                uncreatedAddresses.add(new AddressBeforeCreating());
            }

            for (AddressBeforeCreating itemObject : uncreatedAddresses) {
                if (itemObject == null) {
                    continue;
                }

                // Each pre-creation address is converted with the two-argument
                // AddressAfterCreating constructor so both branches return the same element type.
                addresses.add(new AddressAfterCreating(itemObject, true));
            }
        }

        return addresses;
    }

    /**
     * Загружает треки экипажей с сервера.
     */
    private static List fetchCrewTracks() throws IOException {
        String token = AuthManager.getInstance().getAccessToken();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();

        // A radius of 0 or less is sent as null, which leaves the parameter out of the request.
        Double radius;
        double radiusDouble = CrewsManager.getInstance().getRadiusMeters();
        if (radiusDouble > 0) {
            radius = Double.valueOf(CrewsManager.getInstance().getRadiusMeters());
        } else {
            radius = null;
        }

        // deviceId holds the track time saved by saveLastKeyPointTime on the previous successful
        // call.
        String deviceId = CrewsManager.getInstance().getTrackTime();

        Location location = CityResolver.getInstance().getLocation();

        long before = System.currentTimeMillis();

        String addresses = CrewTracksParams.getAddresses();
        // Crew type ids are sent only when there are no addresses, so the two parameters are never
        // sent together from here.
        String crewTypeIds = addresses == null ? CrewTracksParams.getCrewTypeIds() : null;
        boolean crewsFilterAllowed = isCrewsFilterAllowed();

        int refreshInterval = CrewsManager.getInstance().getRefreshInterval();
        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();

        boolean isBusType = false;
        if (selectedCrewType != null && selectedCrewType.isBusType()) {
            isBusType = true;
        }

        // For a bus type, the selected type's own id replaces the ids from CrewTracksParams.
        String crewTypeId = isBusType ? String.valueOf(selectedCrewType.getCrewTypeId()) : crewTypeIds;

        Double longitude = null;
        Double latitude = null;
        boolean noFilterCrews;
        Integer interval;

        // An active route overrides every other branch, even a bus type. It drops radius,
        // addresses, crew type and interval, sends no coordinates, and forces both filter flags to
        // true.
        if (RouteManager.getInstance().isRouteActive()) {
            radius = null;
            addresses = null;
            crewTypeId = null;
            crewsFilterAllowed = true;
            noFilterCrews = true;
            interval = null;

        } else if (isBusType) {
            // для автобусов экипажи запрашиваются только по типу
            radius = null;
            // Unlike the route branch, crewTypeId is kept here, so the request is limited to the
            // bus type.
            addresses = null;
            crewsFilterAllowed = true;
            noFilterCrews = true;
            interval = null;

        } else {
            // Only this default branch sends coordinates and the refresh interval. Here
            // crewsFilterAllowed keeps the value from isCrewsFilterAllowed.
            longitude = location != null ? Double.valueOf(location.getLongitude()) : null;
            latitude = location != null ? Double.valueOf(location.getLatitude()) : null;
            interval = refreshInterval;
            noFilterCrews = false;
        }

        Response<JsonObject> response = ApiClient.getInstance().getCrewTracks(vtmKey, token, deviceId, radius,
                longitude, latitude, addresses, crewTypeId, crewsFilterAllowed, noFilterCrews, interval);
        // The duration is measured around the blocking call and stored before any result check, so
        // failed requests also update the connection timeout.
        long after = System.currentTimeMillis();
        long connectionTimeout = after - before;
        CrewsManager.getInstance().setConnectionTimeout(connectionTimeout);

        if (response == null || !response.isSuccessful()) {
            throw new IOException("response или response.body null");
        }

        try {
            JsonObject json = response.body();
            if (json == null) {
                throw new IOException("response или response.body null");
            }

            int code = json.get("code").getAsInt();

            if (code == 0) {
                JsonObject data = json.get("data").getAsJsonObject();
                JsonElement jsonElement = data.get("crews_tracks").getAsJsonArray();

                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                Type listType = new TypeToken<ArrayList<CrewTracksResponse>>() {
                }.getType();

                List<CrewTracksResponse> crewTracksResponseList = gson.fromJson(jsonElement, listType);

                List<CrewInfo> newCrewsList = new ArrayList<>();

                // Duplicates are dropped using CrewInfo's equals. The contains check scans the
                // list, so the cost grows with the square of the number of tracks.
                for (CrewTracksResponse trackResponse : crewTracksResponseList) {
                    CrewInfo crew = new CrewInfo(trackResponse);

                    if (!newCrewsList.contains(crew)) {
                        newCrewsList.add(crew);
                    }
                }

                // Passes a read-only view, so saveLastKeyPointTime can read but not change the
                // list returned below.
                saveLastKeyPointTime(Collections.unmodifiableList(newCrewsList));

                return newCrewsList;

            } else if (ApiErrorException.isApiError(code)) {
                throw new ApiErrorException();
            }

        } catch (JsonParseException | IllegalStateException e) {
            Logger2.getInstance().logException(e);
        }

        // Covers logged parse errors and non-zero codes that isApiError does not match. The
        // message text is the same for every failure.
        throw new IOException("response или response.body null");
    }

    /**
     * Формирует JSON-запрос для загрузки доступных экипажей.
     */
    private static JsonObject buildAvailableCrewsRequest(boolean filterByCrewType) {
        // Builds the POST body for getCrewsByRequest in two steps. First an
        // AvailableCrewInfoRequest object goes through Gson; then requirements are merged into the
        // resulting JsonObject.
        RequirementsRepository requirementsRepository = RequirementsRepository.getInstance();

        AvailableCrewInfoRequest availableCrewInfoRequest = new AvailableCrewInfoRequest();

        OrderProvider orderProvider = OrderProvider.getInstance();
        UncreatedOrder uncreatedOrder = orderProvider.getUncreatedOrder();

        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

        // Without an uncreated order, none of these fields are set, and the body can hold at most
        // crewGroupId and requirements.
        if (uncreatedOrder != null) {
            ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();

            ClientInfo clientInfo = clientInfoManager.getClientInfo();
            if (clientInfo != null) {
                availableCrewInfoRequest.clientId = clientInfo.getId();
            }

            availableCrewInfoRequest.addresses = buildOrderAddresses();

            availableCrewInfoRequest.sourceTime = simpleDateFormat.format(uncreatedOrder.getDepartureTimeInDateFormat());

            availableCrewInfoRequest.sourceTimeIsNow = uncreatedOrder.isDepartureTimeNow();

            availableCrewInfoRequest.comment = uncreatedOrder.getComment();
        }

        // A FakeCrewType never produces crewGroupId. A real type needs both filterByCrewType and a
        // true result from isCrewTypeFilterUnneeded.
        if (selectedCrewType != null && !(selectedCrewType instanceof FakeCrewType) && filterByCrewType) {
            if (isCrewTypeFilterUnneeded()) {
                availableCrewInfoRequest.crewGroupId = selectedCrewType.getCrewTypeId();
            }
        }

        // Without serializeNulls, Gson leaves out null fields, so unset request fields do not
        // appear in the JSON at all.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();
        String jsonStringPreRequirements = gson.toJson(availableCrewInfoRequest);

        // The object is re-parsed because addRequirementsToJson works on a JsonObject, not on the
        // request model.
        JsonElement jsonElement = JsonParser.parseString(jsonStringPreRequirements);
        JsonObject jsonObject = jsonElement.getAsJsonObject();

        if (selectedCrewType != null && !(selectedCrewType instanceof FakeCrewType)) {
            List requirementsList;

            // The crew type's own requirements are tried first; if that gives null or empty, a
            // copy from the repository is used instead.
            requirementsList = requirementsRepository.getCrewRequirements(selectedCrewType, false, false);
            if (requirementsList == null || requirementsList.isEmpty()) {
                requirementsList = requirementsRepository.getRequirementsCopy(selectedCrewType);
            }

            // The requirements are written under the "attribute_values" key of the same object
            // that is returned.
            return OrderManager.addRequirementsToJson(jsonObject, requirementsList,
                    "attribute_values", null, false, false);
        }

        return jsonObject;
    }

    /**
     * Формирует JSON-запрос по ID заказа.
     */
    private static JsonObject buildOrderIdJson(long orderId) {
        // The result is just {"order_id": orderId}.
        try {
            JsonObject result = new JsonObject();
            result.addProperty("order_id", orderId);

            return result;
        } catch (JsonSyntaxException e) {
            Logger2.getInstance().logException(e);
        }
        // A null return makes fetchCrewsForOrder skip the request and throw IOException.
        return null;
    }

    // endregion
}
