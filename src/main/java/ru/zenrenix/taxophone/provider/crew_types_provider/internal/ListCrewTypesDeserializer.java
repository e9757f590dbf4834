/*
 * A Gson deserializer that turns a response envelope into ListCrewTypes. It reads an optional
 * top-level "timestamp" and maps the "crew_groups" array under "data" to a list of CrewType using
 * a separate Gson instance.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;

public class ListCrewTypesDeserializer implements JsonDeserializer<ListCrewTypes> {
    @Override
    public ListCrewTypes deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();

        // Stays -1 when the envelope has no timestamp key.
        long transportChangesTimeMs = -1L;
        if (jsonObject.get("timestamp") != null) {
            transportChangesTimeMs = jsonObject.get("timestamp").getAsLong();
        }

        // Both "data" and its "crew_groups" must be present. JsonObject.get returns null for an
        // absent key, so the chained call would throw.
        JsonObject data = jsonObject.get("data").getAsJsonObject();
        JsonArray crewGroupsJson = data.get("crew_groups").getAsJsonArray();

        // A fresh Gson is used instead of the context, so adapters registered on the outer Gson do
        // not apply to CrewType. Excluding FINAL also leaves final fields unfilled, on top of the
        // default transient and static exclusion.
        Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .create();
        // The anonymous TypeToken subclass keeps the generic ArrayList<CrewType> type, so each
        // array element becomes a CrewType.
        List<CrewType> crewGroups = gson.fromJson(crewGroupsJson,
            (new TypeToken<ArrayList<CrewType>>() {
            }).getType());
        return new ListCrewTypes(transportChangesTimeMs, crewGroups);
    }
}
