/*
 * Reads the whole routes JSON into a RouteWrapper by hand, calling each model's constructor with
 * values pulled out field by field. Routes are built from coordinates, stops and trips. Each trip
 * holds its days and timed points on the direct and back way. Missing arrays become empty ones
 * through array, and missing strings become null through string. A missing route id, stop id, or
 * coordinate lat or lon throws.
 */
package ru.zenrenix.taxophone.provider.routes_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.routes_provider.models.DayType;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.provider.routes_provider.models.RoutePoint;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.provider.routes_provider.models.Trip;
import ru.zenrenix.taxophone.provider.routes_provider.models.wrappers.RouteWrapper;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

/**
 * Builds the routes answer through the models' constructors, since the parser that uses it skips
 * final fields: {version, trips: [{id, name, color, view_index, coordinates, direct_way_stops,
 * back_way_stops, trips: [{days_of_week, work_day_types, direct_way, back_way}]}]}.
 */
public class RouteDeserializer implements JsonDeserializer<RouteWrapper> {

    @Override
    public RouteWrapper deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The root must be a JSON object; anything else makes getAsJsonObject throw.
        JsonObject root = json.getAsJsonObject();
        List<Route> routes = new ArrayList<>();
        // No trips key gives zero routes rather than an error.
        for (JsonElement element : array(root, "trips")) {
            routes.add(parseRoute(element.getAsJsonObject(), context));
        }
        RouteWrapper wrapper = new RouteWrapper(routes);
        // Without a version key, setVersion is not called and the wrapper keeps whatever version
        // it already had.
        if (root.has("version")) wrapper.setVersion(root.get("version").getAsInt());
        return wrapper;
    }

    private Route parseRoute(JsonObject object, JsonDeserializationContext context) {
        JsonArray coordinatesJson = array(object, "coordinates");
        MapGeoPosition[] coordinates = new MapGeoPosition[coordinatesJson.size()];
        for (int i = 0; i < coordinates.length; i++) {
            JsonObject point = coordinatesJson.get(i).getAsJsonObject();
            // Each coordinate needs both lat and lon: a missing one makes get return null and the
            // call throws a NullPointerException.
            coordinates[i] = new MapGeoPosition(point.get("lat").getAsDouble(), point.get("lon").getAsDouble());
        }
        JsonArray tripsJson = array(object, "trips");
        Trip[] trips = new Trip[tripsJson.size()];
        for (int i = 0; i < trips.length; i++) {
            trips[i] = parseTrip(tripsJson.get(i).getAsJsonObject(), context);
        }
        // id is required; name and color may be absent or JSON null and become null, and
        // view_index defaults to 0.
        return new Route(object.get("id").getAsLong(), string(object, "name"), string(object, "color"),
                object.has("view_index") ? object.get("view_index").getAsInt() : 0, coordinates,
                parseStops(array(object, "direct_way_stops")), parseStops(array(object, "back_way_stops")), trips);
    }

    private Trip parseTrip(JsonObject object, JsonDeserializationContext context) {
        JsonArray daysJson = array(object, "days_of_week");
        int[] days = new int[daysJson.size()];
        for (int i = 0; i < days.length; i++) {
            days[i] = daysJson.get(i).getAsInt();
        }
        // Day types go through the context, so the enclosing Gson's own rules for DayType apply;
        // an absent list gives an empty array.
        DayType[] dayTypes = context.deserialize(array(object, "work_day_types"), DayType[].class);
        return new Trip(days, dayTypes, parsePoints(array(object, "direct_way")), parsePoints(array(object, "back_way")));
    }

    private RoutePoint[] parsePoints(JsonArray json) {
        RoutePoint[] points = new RoutePoint[json.size()];
        for (int i = 0; i < points.length; i++) {
            JsonObject point = json.get(i).getAsJsonObject();
            // A point without a stop key, for example one with only a time, gets a null stop.
            points[i] = new RoutePoint(point.has("stop") ? parseStop(point.getAsJsonObject("stop")) : null, string(point, "time"));
        }
        return points;
    }

    private Stop[] parseStops(JsonArray json) {
        Stop[] stops = new Stop[json.size()];
        for (int i = 0; i < stops.length; i++) {
            stops[i] = parseStop(json.get(i).getAsJsonObject());
        }
        return stops;
    }

    private Stop parseStop(JsonObject object) {
        // A missing lat or lon becomes 0; a stop with both at 0 counts as having no position in
        // Stop.withCoordinates.
        return new Stop(object.get("id").getAsLong(), string(object, "name"),
                object.has("lat") ? object.get("lat").getAsDouble() : 0,
                object.has("lon") ? object.get("lon").getAsDouble() : 0);
    }

    private static JsonArray array(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // A key that is absent or not an array reads as empty, so loops over it simply do nothing.
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // A number value comes back as its text, e.g. 12 gives "12".
        return element != null && !element.isJsonNull() ? element.getAsString() : null;
    }
}
