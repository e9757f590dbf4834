/*
 * Requests the customization from the API and parses the JSON body only when the HTTP call
 * succeeded and the body's code field is 0.
 */
package customization;

import com.google.gson.JsonObject;

import java.io.IOException;

import api.ApiClient;
import retrofit2.Response;

import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;

public abstract class CustomizationLoader {

    public static Customization fetchCustomization() throws IOException {
        Response response = ApiClient.getInstance().requestCustomization();
        if (response != null && response.body() != null && response.isSuccessful()) {
            JsonObject body = (JsonObject) response.body();
            int code = body.get("code").getAsInt();
            if (code == 0) {
                return new CustomizationDeserializer().deserialize(body, Customization.class, null);
            }
        }
        // A nonzero code or a missing body ends in IOException, so callers get either a
        // Customization or an exception.
        throw new IOException();
    }
}
