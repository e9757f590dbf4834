/*
 * Checks the geometry helpers on small worked routes: the route's extreme points, its middle, a
 * marker path across the 180° meridian, the tolerance used for the same place, and bearings.
 */
package app.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

import org.junit.Test;

import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

/** The route geometry the map views fit their camera to, and a car marker's path. */
public class BearingCalculatorTest {

    @Test
    public void theRouteBoxAndItsMiddle() {
        MapGeoPosition[] route = {
                new MapGeoPosition(55.70, 37.50), new MapGeoPosition(55.80, 37.70), new MapGeoPosition(55.75, 37.40)};

        // North is the greatest latitude (55.80), and west is the smallest longitude (37.40).
        assertEquals(55.80, BearingCalculator.getExtremePoint(route, BearingCalculator.CompassDirection.NORTH).latitude, 0);
        assertEquals(37.40, BearingCalculator.getExtremePoint(route, BearingCalculator.CompassDirection.WEST).longitude, 0);
        LatLng center = BearingCalculator.getCenter(Arrays.asList(route));
        // The centre is the middle of the route's bounding box, not the mean of its points:
        // (37.40+37.70)/2 = 37.55, while the mean longitude would be 37.5333.
        assertEquals(55.75, center.latitude, 1e-9);
        assertEquals(37.55, center.longitude, 1e-9);
    }

    @Test
    public void aMarkerCrossesTheDateLineTheShortWay() {
        LatLng halfway = new BearingCalculator.MarkerRotationEvaluator()
                .evaluate(0.5f, new LatLng(0, 179), new LatLng(0, -179));

        // Going the short way from 179 to -179, halfway is ±180, while the long way would give 0;
        // abs accepts either sign.
        assertEquals(180, Math.abs(halfway.longitude), 1e-9);
    }

    @Test
    public void pointsCentimetresApartAreOnePlace() {
        // 0.0000005° of latitude is about 5.5 cm, so these count as one location, while 0.0001° is
        // about 11 m, so those are two places.
        assertTrue(BearingCalculator.isSameLocation(55.7512345, 37.61, 55.7512350, 37.61));
        assertFalse(BearingCalculator.isSamePlace(new LatLng(55.7512, 37.61), new LatLng(55.7513, 37.61)));
    }

    @Test
    public void aCarHeadingEastOrSouthIsTurnedThatWay() {
        BearingCalculator calculator = new BearingCalculator();

        // On the equator one degree east gives 90°, and one degree of latitude down gives 180°.
        assertEquals(90, calculator.calculateBearing(new LatLng(0, 10), new LatLng(0, 11)), 0.01);
        assertEquals(180, calculator.getBearing(new LatLng(56, 37), new LatLng(55, 37)), 0.01);
    }
}
