/*
 * Runs the road event calls synchronously through ApiClient, each with the token and, when given,
 * the vtm_key as parameters. Every answer passes check, which accepts only a body whose code is 0.
 * The two loads then go through data, which also needs a data object, and pick their array out of
 * it.
 */
package ru.zenrenix.taxophone.provider.road_events_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import api.ApiClient;
import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;

/**
 * Blocking road event calls: the types ({code, data:{road_event_types:[...]}}), the events on the
 * map ({code, data:{road_events:[...]}}) and the report of a new one ({code}); any code but 0, or
 * no answer, is an IOException.
 */
public final class RoadEventsLoader {
    private static final Gson gson = new Gson();

    private RoadEventsLoader() {
    }

    public static List<RoadEventType> loadTypes(String token, String vtmKey) throws IOException {
        JsonArray items = data(ApiClient.getInstance().get(TaxophoneApiParamsKeeper.getRoadEventTypesRequest(), params(token, vtmKey)))
                .getAsJsonArray("road_event_types");
        // If road_event_types is absent, getAsJsonArray gives null and Gson turns a null element
        // into a null list, so callers can get null here.
        return gson.fromJson(items, new TypeToken<ArrayList<RoadEventType>>() {}.getType());
    }

    public static List<JsonElement> loadEvents(String token, String vtmKey) throws IOException {
        JsonArray items = data(ApiClient.getInstance().get(TaxophoneApiParamsKeeper.getRoadEventsRequest(), params(token, vtmKey)))
                .getAsJsonArray("road_events");
        List<JsonElement> events = new ArrayList<>();
        // A missing road_events array gives an empty list, unlike loadTypes.
        if (items != null) items.forEach(events::add);
        return events;
    }

    public static Boolean createEvent(RoadEventCreateRequest request, String token, String vtmKey) throws IOException {
        JsonObject body = gson.toJsonTree(request).getAsJsonObject();
        check(ApiClient.getInstance().post(TaxophoneApiParamsKeeper.createRoadEventRequest(), params(token, vtmKey), body));
        // Returns true or throws; false never comes back.
        return true;
    }

    private static Map<String, String> params(String token, String vtmKey) {
        Map<String, String> params = ApiClient.tokenParams(token);
        // vtm_key is left out of the request when null.
        if (vtmKey != null) params.put("vtm_key", vtmKey);
        return params;
    }

    private static JsonObject check(Response<JsonObject> response) throws IOException {
        JsonObject body = response != null ? response.body() : null;
        // The HTTP status is not read: Retrofit gives no body for an error status, so that case
        // fails here as well, with the same message.
        if (body == null || !body.has("code") || body.get("code").getAsInt() != 0) {
            throw new IOException("unsuccessful request");
        }
        return body;
    }

    private static JsonObject data(Response<JsonObject> response) throws IOException {
        JsonObject body = check(response);
        // A data value that is missing, null or not an object fails with "no data".
        JsonObject data = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : null;
        if (data == null) throw new IOException("no data");
        return data;
    }
}
