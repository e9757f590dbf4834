/*
 * Converts the cached route JSON to and from the wrapper models through one shared Gson instance.
 * Each parse method turns a null or non-object input into a fallback (null, or 0 for the version)
 * before calling Gson. Each serialize method writes the JSON text that the parse methods read
 * back.
 */
package ru.zenrenix.taxophone.provider.routes_provider.internal.local;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.routes_provider.models.wrappers.BaseWrapper;
import ru.zenrenix.taxophone.provider.routes_provider.models.wrappers.DayTypeWrapper;
import ru.zenrenix.taxophone.provider.routes_provider.models.wrappers.RouteWrapper;
import ru.zenrenix.taxophone.provider.routes_provider.models.wrappers.StopsWrapper;

public class LocalParser {

    /**
     * Built once in the constructor with default settings and reused by every method.
     */
    private final Gson gson;

    public LocalParser() {
        gson = new GsonBuilder().create();
    }

    /**
     * Gson maps the object onto BaseWrapper alone and ignores keys that BaseWrapper does not
     * declare, so this works on any of the three cached files. Absent input or a null Gson result
     * gives 0.
     */
    public int parseVersion(JsonObject jsonObject) {
        if (jsonObject == null || jsonObject.isJsonNull() || !jsonObject.isJsonObject()) {
            return 0;
        }
        final Type type = new TypeToken<BaseWrapper>() {
        }.getType();
        final BaseWrapper baseWrapper = gson.fromJson(jsonObject, type);
        if (baseWrapper != null) {
            return baseWrapper.getVersion();
        } else {
            return 0;
        }
    }

    public DayTypeWrapper parseDayTypeWrapper(JsonObject jsonObject) {
        if (jsonObject == null || jsonObject.isJsonNull() || !jsonObject.isJsonObject()) {
            return null;
        }
        final Type type = new TypeToken<DayTypeWrapper>() {
        }.getType();
        return gson.fromJson(jsonObject, type);
    }

    public RouteWrapper parseRouteWrapper(JsonObject jsonObject) {
        if (jsonObject == null || jsonObject.isJsonNull() || !jsonObject.isJsonObject()) {
            return null;
        }
        final Type type = new TypeToken<RouteWrapper>() {
        }.getType();
        return gson.fromJson(jsonObject, type);
    }

    public StopsWrapper parseStopsWrapper(JsonObject jsonObject) {
        if (jsonObject == null || jsonObject.isJsonNull() || !jsonObject.isJsonObject()) {
            return null;
        }
        final Type type = new TypeToken<StopsWrapper>() {
        }.getType();
        return gson.fromJson(jsonObject, type);
    }

    public String serializeDayTypeWrapper(DayTypeWrapper dayTypeWrapper) {
        return gson.toJson(dayTypeWrapper);
    }

    public String serializeRouteWrapper(RouteWrapper routeWrapper) {
        return gson.toJson(routeWrapper);
    }

    public String serializeStopsWrapper(StopsWrapper stopsWrapper) {
        return gson.toJson(stopsWrapper);
    }
}
