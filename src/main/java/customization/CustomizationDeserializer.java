/*
 * Turns a JSON object into a Customization by reading its timestamp and its data object.
 */
package customization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;

public class CustomizationDeserializer implements JsonDeserializer<Customization> {

    @Override
    public Customization deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Gson throws IllegalStateException here when the input is not a JSON object.
        final JsonObject jsonObj = json.getAsJsonObject();
        // -1 when the timestamp is missing
        long timestamp = (jsonObj.get("timestamp") != null) ? jsonObj.get("timestamp").getAsLong() : -1L;
        // Yields null when the data key is absent; Gson throws ClassCastException if that key
        // holds something other than an object.
        JsonObject data = jsonObj.getAsJsonObject("data");
        return new Customization(timestamp, data);
    }
}
