/*
 * Requests an order's current state from the server through ApiClient.getOrderState and turns the
 * reply's code/data envelope into an OrderForStateResponse. The public methods wrap the private
 * fetchers in RxJava types: a Flowable that polls every 10 seconds, or one-shot Singles. The full
 * path reads and writes shared state in the OrderProvider singleton. It reads the track string,
 * flags and active order, records how long the request took, and stores the time of the newest
 * crew key point through updateCrewLastPoint. Failures surface as ApiErrorException or as
 * IOException whose message is a numeric code.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import app.format.DateUtils2;
import app.order.OrderProvider;
import app.orders.OrderStateStore;
import auth.AuthManager;
import app.logging.Logger2;
import tellato.VtmSelector;
import api.ApiClient;
import api.ApiErrorException;
import logging.AppLogger;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.crews_provider.models.CrewTracksResponse;
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

/**
 * Класс для запросов на получение информации о состоянии заказа
 */
public abstract class OrderStateFetcher {

    /**
     * The tick value is ignored. Each poll asks for the track since the stored track time and for
     * crew track points, without agreeing to recreate the order.
     */
    private static OrderForStateResponse fetchOrderState(String orderId, Long tick) throws IOException {
        // обычное обновление заказа через каждые 10 секунд
        return requestOrderState(orderId, false, true, true);
    }

    /**
     * The numeric id is sent as text, so 42 becomes "42". No track time is sent, but crew track
     * points are still requested.
     */
    private static OrderForStateResponse fetchOrderStateById(long orderId) throws IOException {
        return requestOrderState(String.valueOf(orderId), false, false, true);
    }

    /**
     * This is the only path that agrees to order recreation. It sends neither a track time nor a
     * crew track points request.
     */
    private static OrderForStateResponse fetchOrderStateByText(String orderId) throws IOException {
        return requestOrderState(orderId, true, false, false);
    }

    /**
     * Bypasses requestOrderState, so no completion ids, chat or VTM flags, timing or track update
     * are involved.
     */
    private static OrderForStateResponse fetchOrderStateSimple(String orderId) throws IOException {
        return requestOrderStateDirect(orderId);
    }

    /**
     * Returns a parsed result only when the HTTP call succeeds, the body is present and its code
     * is 0. Every other outcome throws.
     */
    private static OrderForStateResponse requestOrderState(String orderId, boolean agreeRecreatingOrder,
                                                           boolean requestTrack,
                                                           boolean requestCrewTracksPoints) throws IOException {
        // A non-empty id without an access token stops before any network call, with message
        // "-1001". An empty id skips this check.
        if (!TextUtils.isEmpty(orderId) && AuthManager.getInstance().getAccessToken() == null) {
            Logger2.getInstance().debug(OrderStateFetcher.class, "\u041d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0430\u0437\u0430 \u0438\u0437 \u0438\u0441\u0442\u043e\u0440\u0438\u0438, \u043e\u0442\u0441\u0443\u0442\u0441\u0432\u0443\u044e\u0442 \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u044b\u0435 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b");
            throw new IOException(String.valueOf(-1001));
        }

        // When requestTrack is false, null is passed as the track time.
        String trackTime = (requestTrack) ? OrderProvider.getInstance().getTrackString() : null;

        String authToken = AuthManager.getInstance().getAccessToken();

        // The timer starts before the local preparation below, so the stored duration covers that
        // work as well as the network call.
        long startTime = System.currentTimeMillis();

        boolean needTrack = OrderProvider.getInstance().needsTrack();

        // The active order decides requestCrewTracks. A null order or null state gives false.
        // Otherwise any of the three listed states gives true, and so does isApiVersionOk2 for any
        // state.
        CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();

        // треки экипажей запрашиваются только для активного заказа в подходящем состоянии
        boolean requestCrewTracks = createdOrder != null && createdOrder.getState() != null &&
                (createdOrder.getState().equals("in_queue") || createdOrder.getState().equals("crew_assigned") ||
                        createdOrder.getState().equals("moving_to_source_address") || OrderProvider.getInstance().isApiVersionOk2());
        boolean disableChatImages = !OrderProvider.getInstance().canUseChat();

        // A bracketed toString such as "[12, 15]" becomes "12, 15". An empty collection yields "",
        // which is later sent as null.
        String orderIdsStringToCompleteDeliveryFromHistory = OrderStateStore.getNeedToShowCompletionOrderIds().toString().replaceAll("[\\[\\]]", "");

        if (!orderIdsStringToCompleteDeliveryFromHistory.isEmpty()) {

            // если в списке заказов уже содержится заказ для обновления статуса, то он убирается из списка
            List<String> completionIds = new ArrayList<>(Arrays.asList(orderIdsStringToCompleteDeliveryFromHistory.split(",\\s*")));
            // Splitting "12, 15" on a comma plus optional spaces gives ["12", "15"]. For orderId
            // "12" the rejoined string is "15". If the id is absent, the string is left unchanged.
            if (completionIds.remove(orderId)) {
                // Only the current order's id leaves the list; the other ids are still sent.
                orderIdsStringToCompleteDeliveryFromHistory = TextUtils.join(", ", completionIds);
            }

            // убираем запятые в начале и конце
            if (orderIdsStringToCompleteDeliveryFromHistory.startsWith(",")) {
                // Removes one leading comma character only.
                orderIdsStringToCompleteDeliveryFromHistory = orderIdsStringToCompleteDeliveryFromHistory.substring(1);
            }
            if (orderIdsStringToCompleteDeliveryFromHistory.endsWith(",")) {
                // Removes one trailing comma character only.
                orderIdsStringToCompleteDeliveryFromHistory = orderIdsStringToCompleteDeliveryFromHistory.substring(0, orderIdsStringToCompleteDeliveryFromHistory.length() - 1);
            }
        }



        // Passed to the server as returned, with no processing here.
        String disabledVtms = VtmSelector.getInstance().getDisabledVtms();

        // пошли запросы на сервер
        Response<JsonObject> response = ApiClient.getInstance().getOrderState(authToken, orderId, agreeRecreatingOrder, trackTime,
                needTrack, requestCrewTracks, requestCrewTracksPoints, disableChatImages,
                !orderIdsStringToCompleteDeliveryFromHistory.isEmpty() ? orderIdsStringToCompleteDeliveryFromHistory : null,
                disabledVtms);

        // сохраняем время выполнения запроса, на него возможно будет необходимо скорректировать трек
        long endTime = System.currentTimeMillis();
        // For example, a start of 1000 and an end of 1350 store 350 ms. mergeCrewTracks passes
        // this value to scaleKeyPointDurations as requestDuration.
        OrderProvider.getInstance().setLastUpdateTime(endTime - startTime);

        // A null response, an HTTP failure or a missing body all lead to the else branch and an
        // IOException "-1000".
        if (response != null && response.isSuccessful() && response.body() != null) {
            AppLogger.getInstance().onSuccessfulResponse();

            JsonObject json = response.body();

            // Code 0 means success. Any other value ends in one of the two exceptions below.
            int code = json.get("code").getAsInt();
            if (code == 0) {
                JsonObject jsonData = json.get("data").getAsJsonObject();

                // Fields marked final, transient or static are skipped, so any such fields in
                // OrderForStateResponse are never filled from JSON.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();

                OrderForStateResponse result = gson.fromJson(jsonData, OrderForStateResponse.class);

                // запоминает время последней точки трека
                result = updateCrewLastPoint(result);

                // Before returning, the same object has already been passed through
                // updateCrewLastPoint.
                return result;
            } else {
                Logger2.getInstance().debug(OrderStateFetcher.class, String.format(Locale.US, "\u041d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u043c\u0435\u0442\u043e\u0434 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u0441\u0442\u0430\u0442\u0443\u0441\u0430 \u0437\u0430\u043a\u0430\u0437\u0430, \u043a\u043e\u0434 \u043e\u0448\u0438\u0431\u043a\u0438 %d", code));
                // Codes recognised by isApiErrorCode raise ApiErrorException. Any other code, for
                // example 5, becomes IOException("5").
                if (ApiErrorException.isApiErrorCode(code)) {
                    throw new ApiErrorException();
                } else {
                    throw new IOException(String.valueOf(code));
                }
            }

        } else {
            Logger2.getInstance().debug(OrderStateFetcher.class, "\u041d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0430\u0437\u0430 \u0438\u0437 \u0438\u0441\u0442\u043e\u0440\u0438\u0438, response \u0438\u043b\u0438 response.body = null");
            throw new IOException(String.valueOf(-1000));
        }
    }

    /**
     * A reduced request with no track time, crew tracks, completion ids or disabled VTMs. Unlike
     * requestOrderState, it throws IOException without a message and never raises
     * ApiErrorException.
     */
    private static OrderForStateResponse requestOrderStateDirect(String orderId) throws IOException {
        if (!TextUtils.isEmpty(orderId) && AuthManager.getInstance().getAccessToken() == null) {
            Logger2.getInstance().debug(OrderStateFetcher.class, "\u041d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0430\u0437\u0430 \u0438\u0437 \u0438\u0441\u0442\u043e\u0440\u0438\u0438, \u043e\u0442\u0441\u0443\u0442\u0441\u0432\u0443\u044e\u0442 \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u044b\u0435 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b");
            throw new IOException();
        }

        String authToken = AuthManager.getInstance().getAccessToken();

        boolean needTrack = OrderProvider.getInstance().needsTrack();

        // пошли запросы на сервер
        Response<JsonObject> response = ApiClient.getInstance().getOrderState(authToken, orderId, false, null,
                needTrack, false, false, false,
                null, null);

        if (response != null && response.isSuccessful() && response.body() != null) {
            AppLogger.getInstance().onSuccessfulResponse();

            JsonObject json = response.body();

            int code = json.get("code").getAsInt();
            if (code == 0) {
                JsonObject jsonData = json.get("data").getAsJsonObject();

                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();

                // Returned without updateCrewLastPoint, so the stored track time is untouched.
                return gson.fromJson(jsonData, OrderForStateResponse.class);
            } else {
                Logger2.getInstance().debug(OrderStateFetcher.class, String.format(Locale.US, "\u041d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u043c\u0435\u0442\u043e\u0434 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u0441\u0442\u0430\u0442\u0443\u0441\u0430 \u0437\u0430\u043a\u0430\u0437\u0430, \u043a\u043e\u0434 \u043e\u0448\u0438\u0431\u043a\u0438 %d", code));
                throw new IOException(String.valueOf(code));
            }

        } else {
            Logger2.getInstance().debug(OrderStateFetcher.class, "\u041d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0430\u0437\u0430 \u0438\u0437 \u0438\u0441\u0442\u043e\u0440\u0438\u0438, response \u0438\u043b\u0438 response.body = null");
            throw new IOException();
        }
    }

    /**
     * The order id is read once, when this method is called. Later changes to the active order do
     * not reach the running stream. With no active order, "0" is polled.
     */
    public static Flowable pollOrderState() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        final String orderId = String.valueOf(order != null ? order.getOrderId() : 0);

        // The first tick fires immediately, then every 10000 ms. An exception thrown by
        // fetchOrderState ends the stream with onError.
        return Flowable
                .interval(0L, 10000, TimeUnit.MILLISECONDS)
                .map(tick -> fetchOrderState(orderId, tick));
    }

    /**
     * The request runs only on subscription, and each subscription sends its own request. An
     * exception is delivered as onError.
     */
    public static Single<OrderForStateResponse> fetchOrderStateAsyncById(final long orderId) {
        return Single.fromCallable(() -> fetchOrderStateById(orderId));
    }

    public static Single<OrderForStateResponse> fetchOrderStateAsyncByText(final String orderId) {
        return Single.fromCallable(() -> fetchOrderStateByText(orderId));
    }

    public static Single<OrderForStateResponse> fetchOrderStateAsyncSimple(final String orderId) {
        return Single.fromCallable(() -> fetchOrderStateSimple(orderId));
    }

    /**
     * Stores the time of the newest crew key point in OrderProvider and returns the same response
     * object. Null crew tracks, a null or empty point list, or a null last point leave the stored
     * track time unchanged.
     */
    private static OrderForStateResponse updateCrewLastPoint(OrderForStateResponse orderForStateResponse) {
        CrewTracksResponse crewTracksResponse = orderForStateResponse.getCrewTracks();
        if (crewTracksResponse == null) {
            return orderForStateResponse;
        }
        List<KeyPoint> crewKeyPoints = crewTracksResponse.getCrewKeyPoints();

        if (crewKeyPoints == null || crewKeyPoints.isEmpty()) {
            return orderForStateResponse;
        }

        // Only the last element of the list is used.
        KeyPoint keyPoint = crewKeyPoints.get(crewKeyPoints.size() - 1);
        if (keyPoint == null) {
            // пустое значение все возвращаем
            return orderForStateResponse;
        }

        // The point's time is formatted with DateUtils2.formatDate before being stored with
        // setTrackString.
        Date keyPointDate = keyPoint.getTimeInDateFormat();
        // Устанавливаем новый трек, с которым отправлять запрос
        OrderProvider.getInstance().setTrackString(DateUtils2.formatDate(keyPointDate));
        return orderForStateResponse;
    }
}
