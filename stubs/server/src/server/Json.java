package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/** Small helpers for reading what the app sends and writing the answers. */
final class Json {
    static final ZoneId ZONE = ZoneId.of("Europe/Moscow");
    static final DateTimeFormatter ORDER_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    /** ISO 8601 always with seconds and milliseconds (ISO_OFFSET_DATE_TIME drops zero seconds, which the app does not read). */
    static final DateTimeFormatter ISO_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private Json() {
    }

    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            o.add((String) pairs[i], el(pairs[i + 1]));
        }
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) return com.google.gson.JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Iterable) return arr((Iterable<?>) v);
        return new JsonPrimitive(v.toString());
    }

    static JsonArray arr(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object i : items) a.add(el(i));
        return a;
    }

    /** A value from the query parameters, else from the JSON body. */
    static String str(Map<String, String> q, JsonObject body, String name) {
        if (q.containsKey(name)) return q.get(name);
        JsonElement e = body.get(name);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long lng(Map<String, String> q, JsonObject body, String name, long def) {
        String s = str(q, body, name);
        try {
            return s == null || s.isEmpty() ? def : (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static double dbl(Map<String, String> q, JsonObject body, String name, double def) {
        String s = str(q, body, name);
        try {
            return s == null || s.isEmpty() ? def : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean bool(Map<String, String> q, JsonObject body, String name) {
        return "true".equalsIgnoreCase(str(q, body, name)) || "1".equals(str(q, body, name));
    }

    static String orderTime(long millis) {
        return ORDER_TIME.format(Instant.ofEpochMilli(millis).atZone(ZONE));
    }

    static String iso(long millis) {
        return ISO_TIME.format(Instant.ofEpochMilli(millis).atZone(ZONE));
    }

    /** yyyyMMddHHmmss (server zone) or ISO 8601; -1 when neither. */
    static long parseTime(String s) {
        if (s == null || s.isEmpty()) return -1;
        try {
            return java.time.LocalDateTime.parse(s, ORDER_TIME).atZone(ZONE).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            try {
                return ZonedDateTime.parse(s).toInstant().toEpochMilli();
            } catch (RuntimeException e2) {
                return -1;
            }
        }
    }

    /** Distance in metres between two points. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2), x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** lat/lon of an address object as the app sends it ("lat"/"lon" or "latitude"/"longitude"). */
    static double[] point(JsonObject a) {
        for (String[] k : new String[][]{{"lat", "lon"}, {"latitude", "longitude"}}) {
            if (a.has(k[0]) && a.has(k[1]) && a.get(k[0]).isJsonPrimitive()) {
                return new double[]{a.get(k[0]).getAsDouble(), a.get(k[1]).getAsDouble()};
            }
        }
        if (a.has("geo_point") && a.get("geo_point").isJsonObject()) return point(a.getAsJsonObject("geo_point"));
        return null;
    }
}
