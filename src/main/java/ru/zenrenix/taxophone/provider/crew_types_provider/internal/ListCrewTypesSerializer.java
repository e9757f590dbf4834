/*
 * Gson serializer that writes a ListCrewTypes as an object with a top-level "timestamp" and the
 * crew types nested under "data" then "crew_groups". Each element is serialized through the
 * context, so CrewType gets whatever Gson handling is registered for it.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;

public class ListCrewTypesSerializer implements JsonSerializer<ListCrewTypes> {

    @Override
    public JsonElement serialize(ListCrewTypes src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject root = new JsonObject();

        root.addProperty("timestamp", src.getTimestamp());
        JsonArray types = new JsonArray();
        // Iterates src.getCrewTypes() directly, so that list must be non-null. The JSON array
        // keeps the list's order.
        for (CrewType crewType : src.getCrewTypes()) {
            JsonElement typeElement = context.serialize(crewType);
            types.add(typeElement);
        }
        JsonObject data = new JsonObject();
        data.add("crew_groups", types);
        root.add("data", data);

        return root;
    }
}
