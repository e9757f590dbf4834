/*
 * Checks PolygonUtils.contains against a square outline spanning latitude 55 to 56 and longitude
 * 37 to 38. It tests a point inside, one south of the square and one east of it, then a null
 * outline and a two-vertex outline.
 */
package polygon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.geo.GeoPoint;
import app.geo.GeoPolygon;

import org.junit.Test;

public class PolygonUtilsTest {
    private static final GeoPolygon CITY = new GeoPolygon(new GeoPoint[] {
            new GeoPoint(55.0, 37.0), new GeoPoint(55.0, 38.0), new GeoPoint(56.0, 38.0), new GeoPoint(56.0, 37.0)});

    @Test
    public void aPointIsInTheCityOnlyInsideItsOutline() {
        assertTrue(PolygonUtils.contains(new GeoPoint(55.75, 37.61), CITY));
        assertFalse(PolygonUtils.contains(new GeoPoint(54.9, 37.61), CITY));
        assertFalse(PolygonUtils.contains(new GeoPoint(55.75, 38.2), CITY));
    }

    @Test
    public void noOutlineContainsNothing() {
        assertFalse(PolygonUtils.contains(new GeoPoint(55.75, 37.61), null));
        // Two vertices enclose no area, so even a point lying on a vertex is outside.
        assertFalse(PolygonUtils.contains(new GeoPoint(55.0, 37.0),
                new GeoPolygon(new GeoPoint[] {new GeoPoint(55.0, 37.0), new GeoPoint(56.0, 38.0)})));
    }
}
