/*
 * Two static calls share request(), which sends a GET with the given method and parameters and
 * returns the data object of the response. A null response, an error status or an empty body
 * raises IOException. A non-zero code raises ApiErrorException when ApiErrorException.isApiError
 * accepts it, and otherwise an IOException naming the code.
 */
package ru.zenrenix.taxophone.provider.order_canceling_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import api.ApiClient;
import api.ApiErrorException;
import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;

/**
 * Asks the server for the reasons a client may give when cancelling (getOrderCancelReasons:
 * data.reasons [{id, name}]) and for the fee cancelling an order costs now
 * (getCancelOrderPenalty: data.penalty_sum).
 */
public abstract class CancelReasonsLoader {

    private static JsonObject request(String method, Map<String, String> params) throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().get(method, params);
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException("request error");
        }
        // The body must carry a numeric code field, where 0 means success.
        int code = response.body().get("code").getAsInt();
        if (code != 0) {
            if (ApiErrorException.isApiError(code)) {
                throw new ApiErrorException();
            }
            throw new IOException("request error " + code);
        }
        return response.body().getAsJsonObject("data");
    }

    public static List<OrderCancelReason> loadCancelReasons(String accessToken) throws IOException {
        JsonObject data = request(TaxophoneApiParamsKeeper.getOrderCancelReasonsRequest(), ApiClient.tokenParams(accessToken));
        // Gson maps each {id, name} entry; a missing reasons field makes Gson return null rather
        // than an empty list.
        return new Gson().fromJson(data.get("reasons"), new TypeToken<List<OrderCancelReason>>() {
        }.getType());
    }

    public static Double loadCancelFee(String accessToken, String orderId, String languageCode) throws IOException {
        Map<String, String> params = ApiClient.tokenParams(accessToken);
        // tokenParams must return a map that accepts new entries, since the order id and language
        // are added to it.
        params.put("order_id", orderId);
        // The language is sent only when one is given.
        if (languageCode != null) {
            params.put("lang", languageCode);
        }
        JsonObject data = request(TaxophoneApiParamsKeeper.getCancelOrderPenaltyRequest(), params);
        // A missing penalty_sum reads as 0.0, the same as a free cancel.
        return data.has("penalty_sum") ? data.get("penalty_sum").getAsDouble() : 0.0;
    }
}
