/*
 * Writes a Customization as a JSON object with timestamp and data keys, the shape
 * CustomizationDeserializer reads back.
 */
package customization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;

public class CustomizationSerializer implements JsonSerializer {

    public JsonElement toJsonElement(final Customization src, final Type typeOfSrc, final JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("timestamp", src.getTimestamp());
        json.add("data", src.getJsonDataNode());
        return json;
    }

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        // The interface is used without a type argument, so src arrives as Object and is cast; any
        // other type throws ClassCastException.
        return toJsonElement((Customization) src, typeOfSrc, context);
    }
}
