package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static server.Json.obj;

/**
 * Address search over the address data the server ships (data/addresses.json): by text and by
 * distance, answered in the app's own form ({kind, city, street, house, point, lat, lon}) and in the
 * forms of the geoservice, of 2GIS and of Yandex, whose addresses the app's settings point here.
 */
final class Geo {
    private final List<JsonObject> addresses = new ArrayList<>();

    Geo(JsonArray data) {
        for (JsonElement e : data) {
            JsonObject a = e.getAsJsonObject();
            // every address carries all its text fields, empty where they don't apply
            for (String k : new String[]{"kind", "city", "street", "house", "point"}) if (!a.has(k)) a.addProperty(k, "");
            addresses.add(a);
        }
    }

    private static String s(JsonObject a, String k) {
        return a.has(k) ? a.get(k).getAsString() : "";
    }

    private static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replace('ё', 'е').trim();
    }

    /** Text of an address as a person writes it. */
    static String title(JsonObject a) {
        switch (s(a, "kind")) {
            case "house": return s(a, "street") + ", " + s(a, "house");
            case "point": return s(a, "point");
            default: return s(a, "street");
        }
    }

    /**
     * Addresses whose street or place name holds every word of the query; a number in the query
     * (or the house given apart) picks houses whose number starts with it. Streets and places rank
     * before houses when no number is asked for.
     */
    JsonArray search(String query, String house, String city, int limit) {
        List<String> words = new ArrayList<>();
        String number = norm(house);
        for (String w : norm(query).split("[\\s,]+")) {
            if (w.isEmpty()) continue;
            if (Character.isDigit(w.charAt(0)) && number.isEmpty()) number = w;
            else words.add(w);
        }
        JsonArray out = new JsonArray();
        if (words.isEmpty()) return out;
        for (JsonObject a : addresses) {
            if (city != null && !city.isEmpty() && !norm(s(a, "city")).equals(norm(city))) continue;
            String name = norm(s(a, "street") + " " + s(a, "point"));
            boolean all = true;
            for (String w : words) all &= name.contains(w);
            if (!all) continue;
            boolean isHouse = s(a, "kind").equals("house");
            if (!number.isEmpty() ? isHouse && norm(s(a, "house")).startsWith(number) : !isHouse) out.add(a);
            if (out.size() >= limit) break;
        }
        return out;
    }

    /** Addresses within the radius (metres) of the point, nearest first; houses and places only. */
    JsonArray near(double lat, double lon, double radius, int limit) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : addresses) {
            if (!s(a, "kind").equals("street") && dist(a, lat, lon) <= radius) list.add(a);
        }
        list.sort(Comparator.comparingDouble(a -> dist(a, lat, lon)));
        JsonArray out = new JsonArray();
        for (JsonObject a : list.subList(0, Math.min(limit, list.size()))) out.add(a);
        return out;
    }

    private static double dist(JsonObject a, double lat, double lon) {
        return Json.distance(a.get("lat").getAsDouble(), a.get("lon").getAsDouble(), lat, lon);
    }

    // region the geoservice (/geoservice/...)

    JsonObject geoservice(String path, Map<String, String> q) {
        double lat = parse(q.get("lat")), lon = parse(q.get("lon"));
        if (path.endsWith("reverse_geocode")) {
            JsonArray near = near(lat, lon, Math.max(50, parse(q.get("radius"))), 1);
            return near.size() == 0 ? obj("address", null) : obj("address", near.get(0));
        }
        int limit = (int) Math.max(1, parse(q.getOrDefault("limit", "10")));
        String where = "true".equals(q.get("with_cur_city")) ? q.get("where") : null;
        JsonArray found = search(q.get("what"), null, where, limit);
        JsonArray out = new JsonArray();
        for (JsonElement e : found) {
            String kind = s(e.getAsJsonObject(), "kind");
            if (kind.equals("house") && "false".equals(q.get("add_house")) || kind.equals("street") && "false".equals(q.get("add_street"))
                    || kind.equals("point") && "false".equals(q.get("add_point"))) continue;
            out.add(e);
        }
        return obj("addresses", out);
    }

    private static double parse(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // endregion

    // region 2GIS style (/allalin/...)

    JsonObject doubleGis(Map<String, String> q) {
        JsonArray found;
        if (q.containsKey("point")) {
            String[] p = q.get("point").split(",");
            found = near(parse(p[1]), parse(p[0]), Math.max(50, parse(q.get("radius"))), 5);
        } else {
            found = search(q.get("q"), null, null, 10);
        }
        JsonArray items = new JsonArray();
        for (JsonElement e : found) {
            JsonObject a = e.getAsJsonObject();
            String kind = s(a, "kind");
            JsonObject item = obj("id", String.valueOf(Math.abs(a.toString().hashCode())), "type",
                    kind.equals("house") ? "building" : kind.equals("street") ? "street" : "attraction",
                    "name", title(a), "full_name", s(a, "city") + ", " + title(a), "address_name", kind.equals("point") ? "" : title(a),
                    "point", obj("lat", a.get("lat"), "lon", a.get("lon")));
            JsonArray adm = new JsonArray();
            adm.add(obj("type", "city", "name", s(a, "city")));
            item.add("adm_div", adm);
            if (kind.equals("house")) {
                JsonArray components = new JsonArray();
                components.add(obj("type", "street_number", "street", s(a, "street"), "number", s(a, "house")));
                item.add("address", obj("components", components));
            }
            items.add(item);
        }
        if (items.size() == 0) return obj("meta", obj("code", 404), "result", obj("total", 0, "items", items));
        return obj("meta", obj("code", 200), "result", obj("total", items.size(), "items", items));
    }

    // endregion

    // region Yandex style (/yandex/geocode/)

    JsonObject yandex(Map<String, String> q) {
        String geocode = q.getOrDefault("geocode", "");
        JsonArray found;
        String[] parts = geocode.split(",");
        if (parts.length == 2 && isNumber(parts[0]) && isNumber(parts[1])) {
            found = near(parse(parts[1]), parse(parts[0]), 300, 5);
        } else {
            // The Yandex geocoder takes a results parameter that caps how many objects come back;
            // this stub ignores it and any other query parameter but geocode, and always returns
            // at most 10 text matches.
            found = search(geocode, null, null, 10);
        }
        JsonArray members = new JsonArray();
        for (JsonElement e : found) {
            JsonObject a = e.getAsJsonObject();
            String kind = s(a, "kind");
            JsonObject locality = obj("LocalityName", s(a, "city"));
            if (!kind.equals("point")) {
                JsonObject street = obj("ThoroughfareName", s(a, "street"));
                if (kind.equals("house")) street.add("Premise", obj("PremiseNumber", s(a, "house")));
                locality.add("Thoroughfare", street);
            }
            // CountryName is fixed to Россия for every address, whereas the Yandex geocoder
            // reports the country of the object it actually found.
            JsonObject details = obj("Country", obj("AddressLine", s(a, "city") + ", " + title(a), "CountryName", "Россия",
                    "AdministrativeArea", obj("AdministrativeAreaName", s(a, "city"), "Locality", locality)));
            JsonObject meta = obj("kind", kind.equals("house") ? "house" : kind.equals("street") ? "street" : "other",
                    "text", s(a, "city") + ", " + title(a), "AddressDetails", details);
            JsonObject geoObject = obj("name", title(a), "description", s(a, "city"),
                    "Point", obj("pos", a.get("lon").getAsString() + " " + a.get("lat").getAsString()),
                    "metaDataProperty", obj("GeocoderMetaData", meta));
            members.add(obj("GeoObject", geoObject));
        }
        return obj("response", obj("GeoObjectCollection", obj("featureMember", members)));
    }

    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // endregion
}
