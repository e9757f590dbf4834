/*
 * Reads the {"timestamp", "data"} object into a BradaDexTimestamped. The timestamp is optional,
 * and the data object goes through a separate plain Gson.
 */
package taxi.company;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDex;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDexTimestamped;

public class BradaDexTimestampedDeserializer implements JsonDeserializer<BradaDexTimestamped> {
    @Override
    public BradaDexTimestamped deserialize(final JsonElement source, final Type sourceType, final JsonDeserializationContext context) {
        JsonObject json = source.getAsJsonObject();

        // -1 stands in for a missing timestamp member.
        long timestamp = -1;
        if (json.get("timestamp") != null) {
            timestamp = json.get("timestamp").getAsLong();
        }

        // This separate Gson has no adapter registered for BradaDexTimestamped and skips final,
        // transient and static fields when it fills BradaDex.
        Gson clearGson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();

        // If the data member is missing, get returns null and this throws NullPointerException.
        BradaDex company = clearGson.fromJson(json.get("data").getAsJsonObject(), BradaDex.class);
        return new BradaDexTimestamped(timestamp, company);
    }
}
