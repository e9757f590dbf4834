/*
 * Runs a reverse-geocoding request through the shared AllaLinGeocoder and turns the JSON body into
 * a list of parsed items. fetchJson makes the call and returns the body only when the response is
 * successful and has a body. Otherwise it logs and returns null. search hands that result straight
 * to the shared parser.
 */
package gis;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import geo.allalin.AllaLinGeocoder;

import app.logging.Logger2;

import retrofit2.Response;

public abstract class AllaLinSearch {
    private static final JsonParser parser = new JsonParser();

    private static JsonObject fetchJson(String from, String to, String key, String locale, String version, String format, String type) {
        Response<JsonObject> response = AllaLinGeocoder.getInstance().reverseGeocode(from, to, key, locale, version, format, type);

        if (response != null && response.body() != null && response.isSuccessful()) {
            return response.body();
        } else {
            Logger2.getInstance().debugWithTag(AllaLinSearch.class, "DOUBLE_GIS_API", "response или response.body null");
        }
        return null;
    }

    public static ArrayList search(String from, String to, String key, String locale, String version, String format, String type) {
        JsonObject geocoderResponseJSON = fetchJson(from, to, key, locale, version, format, type);
        // The parser's result is copied into a new raw ArrayList, and a null from fetchJson
        // reaches parseItems unchanged.
        return new ArrayList(parser.parseItems(geocoderResponseJSON));
    }
}
