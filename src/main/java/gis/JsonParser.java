/*
 * parseItems walks result.items and hands each item to parseItem. parseItem collects the city from
 * adm_div, the street and house from the first address component, and the position from point. The
 * item's type then decides which fields are kept. Every address is tagged DOUBLE_GIS.
 */
package gis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import app.logging.Logger2;

import geocoding.AddressSourceType;

import ru.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressZenreNix;

/**
 * Reads the AllaLin geocoder answer: {"result": {"items": [{"type", "name", "point": {"lat", "lon"},
 * "adm_div": [{"type": "city", "name"}], "address": {"components": [{"street", "number"}]}}]}}.
 * A building becomes a house, a street a street, anything else a point named by "name".
 */
class JsonParser {

    /**
     * Never returns null: a null answer, or one without "result", gives an empty list.
     */
    List<SuggestedAddress> parseItems(JsonObject json) {
        List<SuggestedAddress> addresses = new ArrayList<>();
        if (json == null || !json.has("result")) {
            return addresses;
        }
        // An item that fails to parse ends the loop. The exception is logged, and the items parsed
        // before it are still returned.
        try {
            JsonArray items = json.getAsJsonObject("result").getAsJsonArray("items");
            for (JsonElement element : items) {
                addresses.add(parseItem(element.getAsJsonObject()));
            }
        } catch (Exception e) {
            Logger2.getInstance().logException(e);
        }
        return addresses;
    }

    private SuggestedAddress parseItem(JsonObject item) {
        String type = getString(item, "type");
        String name = getString(item, "name");
        String city = "";
        if (item.has("adm_div")) {
            // When several divisions have the type city, the last one wins.
            for (JsonElement division : item.getAsJsonArray("adm_div")) {
                if ("city".equals(getString(division.getAsJsonObject(), "type"))) {
                    city = getString(division.getAsJsonObject(), "name");
                }
            }
        }
        String street = "";
        String house = "";
        if (item.has("address") && item.getAsJsonObject("address").has("components")) {
            JsonArray components = item.getAsJsonObject("address").getAsJsonArray("components");
            // Only the first component is read; any later components are ignored.
            if (components.size() > 0) {
                street = getString(components.get(0).getAsJsonObject(), "street");
                house = getString(components.get(0).getAsJsonObject(), "number");
            }
        }
        GeoPosition position = null;
        if (item.has("point")) {
            JsonObject point = item.getAsJsonObject("point");
            // A point missing "lat" or "lon" makes get return null and throws here, which ends
            // parsing in parseItems.
            position = new GeoPosition(point.get("lat").getAsDouble(), point.get("lon").getAsDouble());
        }
        SuggestedAddress.AddressType addressType;
        // A building whose first component has no street falls through to POINT. A street item
        // without a component street uses its own name as the street.
        if ("building".equals(type) && !street.isEmpty()) {
            addressType = SuggestedAddress.AddressType.HOUSE;
        } else if ("street".equals(type)) {
            addressType = SuggestedAddress.AddressType.STREET;
            street = street.isEmpty() ? name : street;
        } else {
            addressType = SuggestedAddress.AddressType.POINT;
        }
        // Only a POINT keeps the item's name. For example, type "parking" gives a POINT named by
        // "name", with whatever street and house were read.
        String point = addressType == SuggestedAddress.AddressType.POINT ? name : "";
        return new SuggestedAddressZenreNix(street, house, city, point, position, addressType,
                AddressSourceType.GeocodingType.DOUBLE_GIS, null);
    }

    private static String getString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A missing or JSON-null field gives "" rather than null, so the isEmpty checks above need
        // no null test.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
