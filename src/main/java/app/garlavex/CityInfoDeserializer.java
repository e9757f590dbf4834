/*
 * Builds a CityInfo from one city's JSON object for Gson, reading id, name and visible as required
 * fields. It also reads an optional centre circle, an optional polygon of "ranges" points and an
 * optional list position. Each geometry helper catches its own parse errors and returns null, so
 * bad coordinates leave that geometry empty without failing the whole city. Errors in the required
 * fields propagate out of deserialize.
 */
package app.garlavex;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import app.geo.GeoPoint;
import app.geo.GeoPolygon;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

class CityInfoDeserializer implements JsonDeserializer<CityInfo> {
    private CityInfo.Circle2 parseCityCircle(JsonObject jsonObject) {
        try {
            JsonElement latElement = jsonObject.get("latitude");
            JsonElement lonElement = jsonObject.get("longitude");
            JsonElement radiusElement = jsonObject.get("radius");
            // Each missing field defaults to 0, while a present but non-numeric value throws and
            // is caught, giving a null circle; e.g. {"latitude": 55.7} yields Circle2(55.7, 0, 0).
            return new CityInfo.Circle2(
                    latElement != null ? latElement.getAsDouble() : 0,
                    lonElement != null ? lonElement.getAsDouble() : 0,
                    radiusElement != null ? radiusElement.getAsInt() : 0);
        } catch (JsonParseException | NullPointerException | NumberFormatException | UnsupportedOperationException ex) {
            // город не содержит координат
            return null;
        }
    }

    private GeoPolygon parsePolygon(JsonArray areas) {
        try {
            // If "ranges" is absent, areas is null and size() throws NullPointerException, which
            // is caught and gives a null polygon; one point lacking lat or lon also discards the
            // whole polygon.
            GeoPoint[] points = new GeoPoint[areas.size()];
            for (int i = 0; i < areas.size(); i++) {
                JsonObject jsonArea = areas.get(i).getAsJsonObject();
                double lat = jsonArea.get("lat").getAsDouble();
                double lon = jsonArea.get("lon").getAsDouble();
                GeoPoint point = new GeoPoint(lat, lon);
                points[i] = point;
            }
            return new GeoPolygon(points);
        } catch (JsonParseException | NullPointerException | NumberFormatException | UnsupportedOperationException ex) {
            // город не содержит координат
            return null;
        }
    }

    @Override
    public CityInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonCity = json.getAsJsonObject();
        CityInfo cityInfo = new CityInfo();
        // A missing id, name or visible throws out of deserialize, which makes Gson's fromJson in
        // GarlaVexLoader.parseGarlaVex fail for the whole group.
        cityInfo.setGeoObjectId(jsonCity.get("id").getAsInt());
        cityInfo.setName(jsonCity.get("name").getAsString());
        cityInfo.setVisible(jsonCity.get("visible").getAsBoolean());
        cityInfo.setCityCircle(parseCityCircle(jsonCity));
        // getAsJsonArray casts the member, so a "ranges" value that is not an array throws
        // ClassCastException here, outside parsePolygon's catch.
        cityInfo.setPolygon(parsePolygon(jsonCity.getAsJsonArray("ranges")));
        JsonElement positionElement = jsonCity.get("position_in_list");
        // The primitive check skips JSON null, objects and arrays, which leaves the position at
        // CityInfo's own default; a numeric string such as "3" still parses through getAsInt.
        if ((positionElement != null) && positionElement.isJsonPrimitive()) {
            cityInfo.setPosition((positionElement.getAsInt()));
        }
        return cityInfo;
    }
}
