/*
 * Writes a ListRequirements back into the shape ListRequirementsDeserializer reads: a top-level
 * timestamp plus a data object whose crew_props array holds each requirement. serialize only
 * delegates to serializeRequirements, which builds the objects by hand and leaves each requirement
 * to the Gson context.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class ListRequirementsSerializer implements JsonSerializer<ListRequirements> {
    public JsonElement serializeRequirements(ListRequirements completeRequirements, Type typeOfT, JsonSerializationContext context) {
        JsonObject jsonStore = new JsonObject();

        jsonStore.addProperty("timestamp", completeRequirements.getTimestamp());
        JsonArray jsonRequirements = new JsonArray();

        for (Requirement requirement : completeRequirements.getRequirements()) {
            // Each requirement is serialized through the context, so adapters registered on the
            // calling Gson apply to it.
            jsonRequirements.add(context.serialize(requirement));
        }

        JsonObject jsonDataElement = new JsonObject();
        jsonDataElement.add("crew_props", jsonRequirements);
        jsonStore.add("data", jsonDataElement);

        return jsonStore;
    }

    @Override
    public JsonElement serialize(ListRequirements src, Type typeOfSrc, JsonSerializationContext context) {
        return serializeRequirements(src, typeOfSrc, context);
    }
}
