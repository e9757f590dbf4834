/*
 * Read-only access to the service's customization flags. Every typed getter, and getWorkStatus
 * through getStringCustomization, goes through get, which treats a missing data object, a missing
 * key and a JSON null alike as absent. Each getter then returns its default, false, 0, null or an
 * empty container, when the value is absent or has the wrong JSON shape.
 */
package ru.zenrenix.taxophone.provider.customization_provider.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

/**
 * The service's customization: a flat JSON object of flags and values ("data") with the timestamp
 * compared to VtmInfo's options timestamp. Missing keys read as false, zero, null or empty.
 */
public class Customization extends CacheableData {

    public enum WorkStatus {
        Ok,
        Stopped
    }

    private final long timestamp;

    private final JsonObject data;

    public Customization(long timestamp, JsonObject data) {
        this.timestamp = timestamp;
        this.data = data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public JsonObject getJsonDataNode() {
        return data;
    }

    /**
     * "work_status" other than "ok" means the service does not take orders now.
     */
    public WorkStatus getWorkStatus() {
        String status = getStringCustomization("work_status");
        // Case-insensitive, and a missing key counts as Ok; e.g. "OK" gives Ok, while "stopped" or
        // "" gives Stopped.
        return status == null || "ok".equalsIgnoreCase(status) ? WorkStatus.Ok : WorkStatus.Stopped;
    }

    private JsonElement get(String parameter) {
        if (data == null) return null;
        JsonElement value = data.get(parameter);
        // Turning JSON null into null here is what makes every getter fall back to its default for
        // it.
        return value == null || value.isJsonNull() ? null : value;
    }

    public boolean getBooleanCustomization(String parameter) {
        JsonElement value = get(parameter);
        // Arrays and objects read as false; a string primitive is parsed by Gson, so a quoted
        // "true" reads as true.
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    public double getDoubleCustomization(String parameter) {
        JsonElement value = get(parameter);
        // An array or object gives 0, while a non-numeric string primitive makes Gson throw
        // NumberFormatException.
        return value != null && value.isJsonPrimitive() ? value.getAsDouble() : 0;
    }

    public int getIntegerCustomization(String parameter) {
        JsonElement value = get(parameter);
        return value != null && value.isJsonPrimitive() ? value.getAsInt() : 0;
    }

    public long getLongCustomization(String parameter) {
        JsonElement value = get(parameter);
        return value != null && value.isJsonPrimitive() ? value.getAsLong() : 0;
    }

    public String getStringCustomization(String parameter) {
        JsonElement value = get(parameter);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    public JsonObject getObjectCustomization(String parameter) {
        JsonElement value = get(parameter);
        // Returns a fresh empty object, not null, when the key is absent or not an object, so
        // callers can look keys up without a null check; anything put into that empty object is
        // not kept in data.
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    public ArrayList getStringArrayCustomization(String parameter) {
        ArrayList<String> result = new ArrayList<>();
        JsonElement value = get(parameter);
        if (value != null && value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            for (JsonElement item : array) {
                // Nested arrays, objects and JSON nulls inside the array are skipped; numbers and
                // booleans come back as their text.
                if (item != null && item.isJsonPrimitive()) {
                    result.add(item.getAsString());
                }
            }
        }
        return result;
    }

    public ArrayList getStringArrayCustomizationForGuide(String parameter) {
        return getStringArrayCustomization(parameter);
    }
}
