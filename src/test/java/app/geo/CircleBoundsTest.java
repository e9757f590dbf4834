package app.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;

public class CircleBoundsTest {

    @Test
    public void theNearbySearchBoxSurroundsTheCentreWithinTheRadius() {
        GeoBounds bounds = GeoBoundsFactory.circleBounds(new GeoPosition(55.75, 37.61), 1000);
        // X is latitude and Y longitude; the corners lie 1000 m away on the diagonal, so each side
        // is about 707 m from the centre: 0.00636 degrees of latitude.
        assertTrue(bounds.getMinX() < 55.75 && 55.75 < bounds.getMaxX());
        assertTrue(bounds.getMinY() < 37.61 && 37.61 < bounds.getMaxY());
        assertEquals(0.00636, bounds.getMaxX() - 55.75, 0.0002);
        assertEquals(0.00636, 55.75 - bounds.getMinX(), 0.0002);
    }
}
