/*
 * Fetches the company record with the user token and turns failures into a bare IOException: a
 * null or unsuccessful response, a null body, or a non-zero code.
 */
package taxi.company;

import api.ApiClient;

import com.google.gson.JsonObject;

import java.io.IOException;


import retrofit2.Response;

import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDexTimestamped;

public abstract class BradaDexLoader {
    public static BradaDexTimestamped fetchBradaDex(String userToken) throws IOException {
        ApiClient apiClient = ApiClient.getInstance();

        Response<JsonObject> response = apiClient.getBradaDex(userToken);

        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        JsonObject responseBody = response.body();

        if (responseBody == null) {
            throw new IOException();
        }

        // If the body has no code member, get returns null and getAsInt throws
        // NullPointerException instead.
        if (responseBody.get("code").getAsInt() != 0) {
            throw new IOException();
        }

        // The null context is fine because the deserializer never uses it.
        return new BradaDexTimestampedDeserializer().deserialize(responseBody, BradaDexTimestamped.class, null);
    }
}
