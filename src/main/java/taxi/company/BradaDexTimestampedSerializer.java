/*
 * Turns a BradaDexTimestamped into JSON. The inner BradaDex goes through the context, which uses
 * the settings of the Gson this serializer is registered with, not the modifier-excluding Gson the
 * deserializer builds.
 */
package taxi.company;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDexTimestamped;

/**
 * Writes {"timestamp": n, "data": {...}}, the shape that BradaDexTimestampedDeserializer reads
 * back.
 */
public class BradaDexTimestampedSerializer implements JsonSerializer<BradaDexTimestamped> {
    @Override
    public JsonElement serialize(final BradaDexTimestamped src, final Type typeOfSrc, final JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        // A -1 timestamp is written as -1, which the deserializer reads back unchanged.
        jsonObject.addProperty("timestamp", src.getTimestamp());
        jsonObject.add("data", context.serialize(src.getBradaDex()));
        return jsonObject;
    }
}
