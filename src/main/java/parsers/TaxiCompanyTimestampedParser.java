/*
 * Chooses the model by the content of the "data" object. If data holds "crew_groups", the whole
 * JSON is read as ListCrewTypes; otherwise, including when "data" is absent, it is read as
 * ListRequirements. Each call builds a new Gson with the matching deserializer, and the result is
 * cast unchecked to the caller's T.
 */
package parsers;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import ru.zenrenix.taxophone.provider.crew_types_provider.internal.ListCrewTypesDeserializer;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.requirements_provider.internal.ListRequirementsDeserializer;
import ru.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;

/**
 * Reads the company's timestamped reference data ({code, timestamp, data:{...}}): the crew groups
 * when data holds "crew_groups", else the requirements ("crew_props").
 */
public class TaxiCompanyTimestampedParser {

    @SuppressWarnings("unchecked")
    public <T extends CacheableData> T parse(JsonObject json) {
        // Null when "data" is absent; a non-object "data" makes Gson throw.
        JsonObject data = json.getAsJsonObject("data");
        if (data != null && data.has("crew_groups")) {
            // The whole object, not only data, goes to the deserializer.
            return (T) new GsonBuilder().registerTypeAdapter(ListCrewTypes.class, new ListCrewTypesDeserializer())
                    .create().fromJson(json, ListCrewTypes.class);
        }
        return (T) new GsonBuilder().registerTypeAdapter(ListRequirements.class, new ListRequirementsDeserializer())
                .create().fromJson(json, ListRequirements.class);
    }
}
