/*
 * Runs an address search through the shared Yandex client and turns the answer into a list of
 * suggested addresses, one per returned feature; a failed call gives an empty list.
 */
package geocoding2;

import com.google.gson.JsonElement;

import java.util.ArrayList;

import retrofit2.Response;

import app.logging.Logger2;

public abstract class YandexAddressSearch {

    private static final YandexResponseParser parser = new YandexResponseParser();

    private static JsonElement fetchResponse(String input, String ll, String spn) {

        Response<JsonElement> response = app.geocode.YandexGeocoder.getInstance().reverseGeocode(input, ll, spn);

        // Null, bodiless and unsuccessful responses all become null, which parseAllResults turns
        // into an empty list.
        if (!(response != null && response.body() != null && response.isSuccessful())) {
            Logger2.getInstance().debugWithTag(YandexGeocoder.class, "YANDEX_API", "response is null");
            return null;
        }

        return response.body();
    }

    public static ArrayList search(String input, String ll, String spn) {
        JsonElement response = fetchResponse(input, ll, spn);
        return parser.parseAllResults(response);
    }
}
