package app.geocoding;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import geocoding.AddressSourceType;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressZenreNix;

import api.ApiClient;

import app.logging.Logger2;

/**
 * Поиск адресов рядом с точкой.
 */
public abstract class NearbyAddressSearch {

    /**
     * Ищет адреса рядом с точкой.
     *
     * @param geoPosition Точка, с которой производится поиск.
     * @param radius      Радиус поиска.
     * @return Список найденных адресов.
     */
    public static ArrayList<ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress> searchNearby(GeoPosition geoPosition, double radius, boolean searchInGoogle, boolean searchInTm, boolean searchIn2Gis, boolean searchInMapmd) {
        // Coordinates are turned into strings here and parsed back to float in the request
        // builder, so the request carries float precision, not the double held by GeoPosition.
        JsonObject response = sendNearbyRequest(radius, String.valueOf(geoPosition.getLatitude()), String.valueOf(geoPosition.getLongitude()), searchInGoogle, searchInTm, searchIn2Gis, searchInMapmd);
        return parseAddresses(response);
    }

    /**
     * Отправляет запрос поиска адресов рядом с точкой.
     *
     * @param lat Широта.
     * @param lon Долгота.
     * @return Ответ от сервиса.
     */
    private static JsonObject sendNearbyRequest(double radius, String lat, String lon, boolean searchInGoogle, boolean searchInTm, boolean searchIn2Gis, boolean searchInMapmd) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("radius", radius);
        // Float.valueOf throws NumberFormatException on a non-numeric string; with the string
        // built from a double, the value is only narrowed to float.
        jsonObject.addProperty("lat", Float.valueOf(lat));
        jsonObject.addProperty("lon", Float.valueOf(lon));
        jsonObject.addProperty("search_in_google", searchInGoogle);
        jsonObject.addProperty("search_in_tm", searchInTm);
        jsonObject.addProperty("search_in_2gis", searchIn2Gis);
        jsonObject.addProperty("search_in_mapmd", searchInMapmd);
        Response<JsonObject> response = ApiClient.getInstance().findNearbyAddresses(jsonObject);
        // A null response or an empty body gives null instead of an exception, and the caller
        // passes that null straight to parseAddresses.
        if (response == null || response.body() == null) {
            Logger2.getInstance().debugWithTag(NearbyAddressSearch.class, "GEO_SERVICE", "response или response.body null");
            return null;
        }
        return response.body();
    }

    /**
     * Из JsonObject с ответом сервера возвращает список адресов.
     * Структура JSON: { "data" : { "addresses" : [ {"city": "", "street": "", "house": "", "point": "", "kind": "", "lat": "", "lon": ""}, ... ] } }
     *
     * @param jsonData Ответ сервера.
     * @return Список найденных адресов.
     */
    static ArrayList<ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress> parseAddresses(JsonObject jsonData) {
        ArrayList<ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress> addresses = new ArrayList<>();

        try {
            // A null jsonData throws NullPointerException here; the catch below turns it into an
            // empty list, so a failed request and an empty answer look alike.
            JsonObject innerData = jsonData.getAsJsonObject("data");
            if (innerData == null) {
                return addresses;
            }
            JsonArray addressesData = innerData.getAsJsonArray("addresses");
            if (addressesData == null) {
                return addresses;
            }
            for (JsonElement element : addressesData) {
                // A non-object element throws ClassCastException, and any missing field makes
                // get() return null and text() throw; either ends the loop and keeps only the
                // addresses parsed so far. A JSON null text field reads as empty.
                JsonObject address = (JsonObject) element;
                String city = text(address.get("city"));
                String street = text(address.get("street"));
                String house = text(address.get("house"));
                String point = text(address.get("point"));
                String kind = text(address.get("kind"));

                // An unknown kind leaves kindEnum null rather than failing, and the address is
                // still added.
                SuggestedAddress.AddressType kindEnum = null;
                if (kind != null) {
                    switch (kind) {
                        case "point":
                            kindEnum = SuggestedAddress.AddressType.POINT;
                            break;
                        case "street":
                            kindEnum = SuggestedAddress.AddressType.STREET;
                            break;
                        case "house":
                            kindEnum = SuggestedAddress.AddressType.HOUSE;
                            break;
                    }
                }

                double lat = address.get("lat").getAsDouble();
                double lon = address.get("lon").getAsDouble();
                GeoPosition geoPosition = new GeoPosition(lat, lon);

                // Nearby results carry no place id, so null is passed for it.
                SuggestedAddress suggestedAddress = new SuggestedAddressZenreNix(street, house, city, point, geoPosition, kindEnum, AddressSourceType.GeocodingType.TAXI_MASTER, null);
                addresses.add(suggestedAddress);
            }
        } catch (Exception e) {
            Logger2.getInstance().logException(e);
        }

        return addresses;
    }

    private static String text(JsonElement element) {
        return element.isJsonNull() ? "" : element.getAsString();
    }

}
