/*
 * Checks that RouteParser turns a routes answer into a RouteWrapper of routes with stops,
 * coordinates and timetables, and that LocalParser reads a cached object's version. One test reads
 * a full answer. One reads the defaults given for a malformed colour and for missing positions and
 * arrays. One passes null, as for a missing cache file.
 */
package app.routes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import ru.zenrenix.taxophone.provider.routes_provider.internal.local.LocalParser;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.provider.routes_provider.models.RoutePoint;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.provider.routes_provider.models.Trip;
import ru.zenrenix.taxophone.provider.routes_provider.models.wrappers.RouteWrapper;

public class RouteParserTest {
    /**
     * One route, id 12, with a single coordinate and two direct-way stops, of which only Park has
     * a position. It also has one back-way stop and one timetable, whose direct way names stop 1
     * again and whose back way is empty.
     */
    private static final String ROUTES = "{\"version\":7,\"trips\":[{\"id\":12,\"name\":\"Bus 5\",\"color\":\"#FF0000\","
            + "\"view_index\":2,\"coordinates\":[{\"lat\":55.1,\"lon\":37.2}],"
            + "\"direct_way_stops\":[{\"id\":1,\"name\":\"Park\",\"lat\":55.1,\"lon\":37.2},{\"id\":2,\"name\":\"Station\"}],"
            + "\"back_way_stops\":[{\"id\":2,\"name\":\"Station\"}],"
            + "\"trips\":[{\"days_of_week\":[1,2],\"work_day_types\":[{\"work_calendar_day_type_id\":3,\"name\":\"work\"}],"
            + "\"direct_way\":[{\"stop\":{\"id\":1,\"name\":\"Park\"},\"time\":\"08:15\"}],\"back_way\":[]}]}]}";

    @Test
    public void routesWithStopsAndTripsAreReadFromTheAnswer() {
        // parseRoute takes an already parsed JsonObject, so the text goes through Gson's
        // JsonParser first.
        RouteWrapper wrapper = new RouteParser().parseRoute(JsonParser.parseString(ROUTES).getAsJsonObject());

        assertEquals(7, wrapper.getVersion());
        Route route = wrapper.getTrips().get(0);
        assertEquals(12, route.getId());
        assertEquals("Bus 5", route.getName());
        assertEquals("#FF0000", route.getColor());
        // The JSON's view_index is what getIndex returns.
        assertEquals(2, route.getIndex());
        assertEquals(55.1, route.getCoordinates()[0].getLatitude(), 0);
        assertEquals("Station", route.getDirectWayStops()[1].getName());
        Trip trip = route.getTrips()[0];
        // days_of_week is read into an int array, in the JSON's order.
        assertArrayEquals(new int[]{1, 2}, trip.getDaysOfWeek());
        assertEquals(3, trip.getWorkDayTypes()[0].getTypeId());
        RoutePoint point = trip.getDirectWay()[0];
        assertEquals("08:15", point.getTime());
        // An empty back_way gives an empty array rather than null.
        assertEquals(0, trip.getBackWay().length);
        // A stop of a trip is the same stop as the route's one with that id.
        assertEquals(route.getDirectWayStops()[0], point.getStop());
    }

    @Test
    public void aColourWithoutHashAndAStopWithoutPositionAreDropped() {
        // The colour red lacks the leading #, stop 4 has no lat or lon, and back_way_stops and
        // trips are absent.
        String json = "{\"trips\":[{\"id\":1,\"color\":\"red\",\"direct_way_stops\":[{\"id\":4}]}]}";
        Route route = new RouteParser().parseRoute(JsonParser.parseString(json).getAsJsonObject()).getTrips().get(0);

        // A colour without # is not kept: it reads as null.
        assertNull(route.getColor());
        Stop stop = route.getDirectWayStops()[0];
        assertFalse(stop.withCoordinates());
        // Absent arrays read as empty arrays, so their length can be taken with no null check.
        assertEquals(0, route.getBackWayStops().length);
        assertEquals(0, route.getTrips().length);
    }

    @Test
    public void aMissingCacheFileReadsAsVersionZero() {
        LocalParser parser = new LocalParser();
        JsonObject cached = JsonParser.parseString("{\"version\":5,\"stops\":[]}").getAsJsonObject();

        assertEquals(5, parser.parseVersion(cached));
        // A null object reads as version 0, and its stops wrapper as null.
        assertEquals(0, parser.parseVersion(null));
        assertNull(parser.parseStopsWrapper(null));
    }
}
