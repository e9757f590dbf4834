/*
 * Loads the company group configuration from the API and maps it to a GarlaVexInfo, and separately
 * pings a route to test reachability. fetchGarlaVex runs the network step and then the JSON step.
 * Failures in either step are logged and surface as a bare IOException, except a server code of 4,
 * which becomes VtmKeyMissingException.
 */
package app.garlavex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Modifier;

import tellato.VtmSelector;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;

import api.ApiClient;
import app.logging.Logger2;
import logging.AppLogger;
import app.network2.RouterApiClient;

public abstract class GarlaVexLoader {
    public static boolean isServerReachable(boolean needLog) {
        try {
            // Throwable is caught so that any failure of the ping reports false instead of
            // propagating; with needLog set, the response or the error also goes to AppLogger.
            Response<?> response = RouterApiClient.getInstance().pingRoute();
            if (needLog) AppLogger.getInstance().logResponse(response);
            return (response != null) && response.isSuccessful();
        } catch (Throwable e) {
            if (needLog) AppLogger.getInstance().logError(e);
            Logger2.getInstance().logException(e);
            return false;
        }
    }

    public static GarlaVexInfo fetchGarlaVex() throws IOException {
        JsonElement jsonElement = fetchGarlaVexJson();
        return parseGarlaVex(jsonElement);
    }

    private static JsonElement fetchGarlaVexJson() throws IOException {
        try {
            ApiClient client = ApiClient.getInstance();
            Response<JsonElement> response = client.getGarlaVex();
            // A null response, an empty body or an unsuccessful status all fall through to the
            // IOException below, as do exceptions from the call, which are logged first.
            if ((response != null) && (response.body() != null) && response.isSuccessful()) {
                return response.body();
            }
        } catch (Exception ex) {
            Logger2.getInstance().logException(ex);
        }
        throw new IOException();
    }

    private static GarlaVexInfo parseGarlaVex(JsonElement jsonElement) throws IOException {
        if (jsonElement == null) {
            throw new IOException();
        }
        if (jsonElement.isJsonObject()) {
            JsonObject data = jsonElement.getAsJsonObject();
            if (data.get("code").getAsInt() == 4) {
                // This is thrown before the try block, so the caller receives it as is, not logged
                // and replaced by IOException.
                throw new VtmSelector.VtmKeyMissingException();
            }
        }

        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            // With this adapter, every CityInfo nested anywhere in GarlaVexInfo goes through
            // CityInfoDeserializer. Listing the modifiers replaces Gson's default exclusion of
            // transient and static fields, so final fields are skipped as well.
            gsonBuilder
                    .registerTypeAdapter(CityInfo.class, new CityInfoDeserializer())
                    .excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC);
            Gson gson = gsonBuilder.create();

            JsonObject data = jsonElement.getAsJsonObject();
            // Only data.group is mapped, e.g. {"code":0,"data":{"group":{...}}}; a missing level
            // throws inside the try and ends as IOException.
            JsonObject group = data.getAsJsonObject("data").getAsJsonObject("group");
            return gson.fromJson(group, GarlaVexInfo.class);
        } catch (Exception ex) {
            Logger2.getInstance().logException(ex);
        }
        throw new IOException();
    }
}
