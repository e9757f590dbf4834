/*
 * Turns one coordinate into a single SuggestedAddress. reverseGeocode sends latitude, longitude
 * and radius to GeocoderApiClient, and parseAddress reads the "address" object of the body. Unlike
 * forward search, a missing response yields null. parseAddress also returns null for null input, a
 * missing "address" or any exception while reading. Results are tagged TM_GEO_SERVICE.
 */
package geo.reverse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.geocoding.NearbyAddressSearch;

import geocoder.GeocoderApiClient;

import geocoding.AddressSourceType;

import app.logging.Logger2;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressZenreNix;

public abstract class ReverseGeocoder {

    /**
     * position must be non-null because it is dereferenced at once. The result is null whenever
     * the request or the parsing fails.
     */
    public static SuggestedAddress reverseGeocode(GeoPosition position, int precisionRadius) {
        JsonObject jsonObject = requestAddress(position.getLatitude(), position.getLongitude(), precisionRadius);

        return parseAddress(jsonObject);
    }

    /**
     * Returns null rather than an empty object when the response or its body is null. The debug
     * message is logged under the NearbyAddressSearch class.
     */
    private static JsonObject requestAddress(double lat, double lon, int radius) {
        Response<JsonObject> response = GeocoderApiClient.getInstance().reverseGeocode(lat, lon, radius);
        if (response != null && response.body() != null) {
            return response.body();
        }

        Logger2.getInstance().debugWithTag(NearbyAddressSearch.class, "geocoder_api", "response или response.body = null");
        return null;
    }

    /**
     * A missing field falls back to "" or 0. A field holding JSON null or a non-primitive makes
     * getAs* throw, and the catch then discards the whole address.
     */
    static SuggestedAddress parseAddress(JsonObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        try {

            // Throws if "address" is not an object, and the catch below turns that into null.
            JsonObject addressObject = jsonObject.getAsJsonObject("address");
            if (addressObject == null) {
                return null;
            }

            String kind = "";
            JsonElement kindElement = addressObject.get("kind");
            if (kindElement != null) {
                kind = kindElement.getAsString();
            }

            String city = "";
            JsonElement cityElement = addressObject.get("city");
            if (cityElement != null) {
                city = cityElement.getAsString();
            }

            String street = "";
            JsonElement streetElement = addressObject.get("street");
            if (streetElement != null) {
                street = streetElement.getAsString();
            }

            String house = "";
            JsonElement houseElement = addressObject.get("house");
            if (houseElement != null) {
                house = houseElement.getAsString();
            }

            String point = "";
            JsonElement pointElement = addressObject.get("point");
            if (pointElement != null) {
                point = pointElement.getAsString();
            }

            // Missing coordinates default to 0, so an address without lon gets GeoPosition(lat,
            // 0).
            double lat = 0;
            JsonElement latElement = addressObject.get("lat");
            if (latElement != null) {
                lat = latElement.getAsDouble();
            }

            double lon = 0;
            JsonElement lonElement = addressObject.get("lon");
            if (lonElement != null) {
                lon = lonElement.getAsDouble();
            }

            // An empty or unrecognised kind maps to UNKNOWN.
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

            // Unlike forward search, street results keep their coordinates.
            GeoPosition location = new GeoPosition(lat, lon);

            return new SuggestedAddressZenreNix(
                    street,
                    house,
                    city,
                    point,
                    location,
                    suggestedKind,
                    AddressSourceType.GeocodingType.TM_GEO_SERVICE,
                    null
            );
        } catch (Exception e) {
            Logger2.getInstance().logException(e);
            return null;
        }
    }
}
