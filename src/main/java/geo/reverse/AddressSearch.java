/*
 * Runs a forward address search and turns the result into suggestion objects. requestAddresses
 * sends the search parameters to GeocoderApiClient and returns the JSON body. parseAddresses reads
 * the "addresses" array of that body into SuggestedAddressZenreNix entries, and geocodeAddresses
 * chains the two. A missing response or body becomes an empty JsonObject, so a failed search
 * yields an empty list. Parse errors are logged, never thrown.
 */
package geo.reverse;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import geocoder.GeocoderApiClient;

import geocoding.AddressSourceType;

import app.logging.Logger2;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressZenreNix;

public abstract class AddressSearch {

    /**
     * Never returns null. When the response or its body is null, it logs a debug line and returns
     * an empty JsonObject.
     */
    private static JsonObject requestAddresses(String what, String where, String types, boolean rigid,
                                               boolean addHouse, boolean addStreet, boolean addPoint, int limit, double lat, double lon, double radius, boolean withCurCity, String language) {

        Response<JsonObject> response = GeocoderApiClient.getInstance().searchAddresses(what, where, types, rigid,
                addHouse, addStreet, addPoint, limit, lat, lon, radius, withCurCity, language);
        if (response != null && response.body() != null) {
            return response.body();
        }

        Logger2.getInstance().debugWithTag(AddressSearch.class, "geocoder_api", "response или response.body = null");
        return new JsonObject();
    }

    /**
     * Returns an empty list for null input or a body without "addresses". getAsJsonArray yields
     * null for a missing key and throws for a non-array value. Because the try surrounds the whole
     * loop, an exception from one element stops parsing there, but entries already added are kept.
     */
    static ArrayList parseAddresses(JsonObject jsonObject) {

        ArrayList addresses = new ArrayList();
        if (jsonObject != null) {
            try {
                JsonArray addressesAray = jsonObject.getAsJsonArray("addresses");
                if (addressesAray != null && addressesAray.isJsonArray()) {

                    for (JsonElement element : addressesAray) {
                        // A non-object element makes this cast throw, which ends the loop through
                        // the outer catch.
                        JsonObject addressObject = (JsonObject) element;

                        String kind = null;
                        // kind stays null when the key is absent or holds JSON null.
                        if (addressObject.get("kind") != null && !addressObject.get("kind").isJsonNull()) {
                            kind = addressObject.get("kind").getAsString();
                        }

                        // Null or unrecognised kinds map to UNKNOWN.
                        SuggestedAddress.AddressType suggestedKind = SuggestedAddress.AddressType.UNKNOWN;
                        if (kind != null) {
                            switch (kind) {
                                case "point":
                                    suggestedKind = SuggestedAddress.AddressType.POINT;
                                    break;
                                case "street":
                                    suggestedKind = SuggestedAddress.AddressType.STREET;
                                    break;
                                case "house":
                                    suggestedKind = SuggestedAddress.AddressType.HOUSE;
                                    break;
                            }
                        }

                        // These defaults are what entries of an unrecognised kind keep: empty
                        // strings and no location.
                        GeoPosition location = null;
                        String city = "";
                        String street = "";
                        String house = "";
                        String point = "";

                        JsonElement cityJson = addressObject.get("city");
                        JsonElement streetJson = addressObject.get("street");
                        JsonElement houseJson = addressObject.get("house");
                        JsonElement pointJson = addressObject.get("point");
                        JsonElement latJson = addressObject.get("lat");
                        JsonElement lonJson = addressObject.get("lon");
                        // Text fields and coordinates are read only for the three known kinds. Any
                        // other kind still produces an entry, with empty fields.
                        if (kind != null && (kind.equals("point") || kind.equals("street") || kind.equals("house"))) {
                            if (cityJson != null && !cityJson.isJsonNull()) {
                                city = cityJson.getAsString();
                            }
                            if (streetJson != null && !streetJson.isJsonNull()) {
                                street = streetJson.getAsString();
                            }
                            if (houseJson != null && !houseJson.isJsonNull()) {
                                house = houseJson.getAsString();
                            }
                            if (pointJson != null && !pointJson.isJsonNull()) {
                                point = pointJson.getAsString();
                            }

                            // A missing coordinate stays 0. An unreadable one, such as the string
                            // "abc" or JSON null, is logged and also left at 0, so one bad
                            // coordinate does not drop the entry.
                            double lat = 0;
                            if (latJson != null) {
                                try {
                                    lat = latJson.getAsDouble();
                                } catch (Exception e) {
                                    Logger2.getInstance().logException(e);
                                }
                            }

                            double lon = 0;
                            if (lonJson != null) {
                                try {
                                    lon = lonJson.getAsDouble();
                                } catch (Exception e) {
                                    Logger2.getInstance().logException(e);
                                }
                            }

                            // For example, a house with lat 55.75 and no lon gets
                            // GeoPosition(55.75, 0).
                            location = new GeoPosition(lat, lon);
                        }
                        if (kind != null && kind.equals("point") && pointJson != null && !pointJson.isJsonNull()) {
                            point = pointJson.getAsString();
                        }
                        // Street results lose their coordinates even though a position was built
                        // above.
                        if (suggestedKind == SuggestedAddress.AddressType.STREET) {
                            location = null;
                        }

                        // Every entry from this search is tagged TAXI_MASTER, with null as the
                        // last argument.
                        SuggestedAddressZenreNix suggestedAddressZenreNix = new SuggestedAddressZenreNix(
                                street,
                                house,
                                city,
                                point,
                                location,
                                suggestedKind,
                                AddressSourceType.GeocodingType.TAXI_MASTER,
                                null
                        );
                        addresses.add(suggestedAddressZenreNix);
                    }
                }
            } catch (Exception e) {
                Logger2.getInstance().logException(e);
            }
        }

        return addresses;
    }

    /**
     * requestAddresses returns an empty object on failure, so a failed request here gives an empty
     * list.
     */
    public static ArrayList geocodeAddresses(String what, String where, String types, boolean rigid,
                                             boolean addHouse, boolean addStreet, boolean addPoint, int limit, double lat, double lon, double radius, boolean withCurCity, String language) {

        JsonObject jsonObject = requestAddresses(what, where, types, rigid,
                addHouse, addStreet, addPoint, limit, lat, lon, radius, withCurCity, language);

        if (jsonObject != null) {
            return parseAddresses(jsonObject);
        }

        return null;
    }
}
