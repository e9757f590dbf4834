/*
 * Sends the server requests for the user's bundles and reports failures as IOException. Every call
 * except createOrderBundle builds its query with params, which adds the token and an optional
 * vtm_key. Those calls then pass the Retrofit response through getData, which turns a failed HTTP
 * status, a missing body or a code other than 0 into IOException and hands back the "data" object.
 * readList then maps a named array of that object to model objects. createOrderBundle sends only
 * the token and maps the whole body to CreateOrderBundleResponse without reading its code. params
 * and getData are package-visible because JaldaToLoader builds its requests with them too.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import api.ApiClient;
import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem;

/**
 * The special transport requests: the user's bundles and their orders, the bundle history,
 * creating and cancelling a bundle. Each runs on the calling thread and fails with IOException
 * when the server cannot be reached or answers with a code other than 0.
 */
public class JaldaToManager {
    /**
     * Each manager instance has its own Gson; the static helpers do not use it.
     */
    private final Gson gson = new Gson();

    /**
     * Callers put their own entries into the returned map, as loadBundleOrders and loadHistory do,
     * so it has to accept additions.
     */
    static Map<String, String> params(String token, String vtmKey) {
        Map<String, String> params = ApiClient.tokenParams(token);
        // vtm_key goes into the query only when a key is given; a null key leaves just the token
        // parameters.
        if (vtmKey != null) {
            params.put("vtm_key", vtmKey);
        }
        return params;
    }

    /**
     * The "data" object of a successful answer.
     */
    static JsonObject getData(Response<JsonObject> response) throws IOException {
        // A null response and a failed HTTP status are both treated as having no body.
        JsonObject body = response != null && response.isSuccessful() ? response.body() : null;
        // A missing "code" fails in the same way as a non-zero one; the IOException carries no
        // message.
        if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0) {
            throw new IOException();
        }
        JsonElement data = body.get("data");
        // A missing or non-object "data" yields an empty object, so readList then returns an empty
        // list rather than failing.
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    private <T> List<T> readList(JsonObject data, String name, Type type) {
        JsonArray array = data.getAsJsonArray(name);
        // An absent array gives a new empty list, so callers never receive null.
        return array != null ? gson.fromJson(array, type) : new ArrayList<>();
    }

    public List<OrderBundle> loadOrderBundles(String token, String vtmKey) throws IOException {
        JsonObject data = getData(ApiClient.getInstance().get(
                TaxophoneApiParamsKeeper.getOrderBundlesRequest(), params(token, vtmKey)));
        // The same "order_bundles" key is read by loadHistory, mapped there to RenviLorItem.
        return readList(data, "order_bundles", new TypeToken<List<OrderBundle>>() {
        }.getType());
    }

    public List<JaldaToOrder> loadBundleOrders(long bundleId, String token, String vtmKey) throws IOException {
        Map<String, String> params = params(token, vtmKey);
        // The bundle id travels as a decimal string query parameter, e.g. 42 becomes "42".
        params.put("order_bundle_id", String.valueOf(bundleId));
        JsonObject data = getData(ApiClient.getInstance().get(
                TaxophoneApiParamsKeeper.getOrdersByBundleRequest(), params));
        return readList(data, "orders", new TypeToken<List<JaldaToOrder>>() {
        }.getType());
    }

    /**
     * The latest bundles of the history, at most count of them.
     */
    public List<RenviLorItem> loadHistory(int count, String token, String vtmKey) throws IOException {
        Map<String, String> params = params(token, vtmKey);
        // The server is asked for at most count bundles; count is sent unchecked as a string.
        params.put("count", String.valueOf(count));
        JsonObject data = getData(ApiClient.getInstance().get(
                TaxophoneApiParamsKeeper.getOrderRenviLorRequest(), params));
        return readList(data, "order_bundles", new TypeToken<List<RenviLorItem>>() {
        }.getType());
    }

    /**
     * Special transport can be ordered when the service offers at least one work type.
     */
    public Boolean checkAvailability(String token, String vtmKey) throws IOException {
        // Makes the full work types request each time; a failure propagates as IOException and is
        // never reported as false.
        return !JaldaToLoader.loadWorkTypes(token, vtmKey).isEmpty();
    }

    public CreateOrderBundleResponse createOrderBundle(String token, UncreatedOrder order,
            CarsForOrderBundle cars) throws IOException {
        JsonObject body = gson.toJsonTree(new CreateOrderBundleRequest(order, cars)).getAsJsonObject();
        Response<JsonObject> response = ApiClient.getInstance().post(
                TaxophoneApiParamsKeeper.createOrderBundleRequest(), ApiClient.tokenParams(token), body);
        // Only the HTTP level is checked here; the "code" inside the body is not, unlike every
        // other request in this class.
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException();
        }
        return gson.fromJson(response.body(), CreateOrderBundleResponse.class);
    }

    /**
     * The answer's data is discarded; returning without an exception is what signals a successful
     * cancel.
     */
    public void cancelBundle(String token, long bundleId) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("order_bundle_id", bundleId);
        getData(ApiClient.getInstance().post(
                TaxophoneApiParamsKeeper.cancelOrderBundleRequest(), ApiClient.tokenParams(token), body));
    }
}
