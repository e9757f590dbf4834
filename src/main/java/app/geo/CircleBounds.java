/*
 * Axis-aligned bounds around a centre. Two corners are placed radius away from the centre, and
 * BoundingBox.fromPoints turns them into the four stored limits, with X holding latitude and Y
 * longitude.
 */
package app.geo;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;

public class CircleBounds implements GeoBounds {
    private final double maxX;
    private final double maxY;
    private final double minX;
    private final double minY;

    public CircleBounds(GeoPosition geoPosition, double radius) {
        GeoPoint osmGeoPoint = geoPosition.convertToOsmGeoPoint();
        // Bearings 45 and 225 put the two points on opposite diagonals. For radius 1000 each
        // corner is 1000 from the centre, which is roughly 707 north or south and 707 east or
        // west.
        BoundingBox fromPoints = BoundingBox.fromPoints(new ArrayList<>(Arrays.asList(new GeoPoint[]{osmGeoPoint.destination(radius, 45.0d), osmGeoPoint.destination(radius, 225.0d)})));
        this.maxX = fromPoints.getMaxX();
        this.maxY = fromPoints.getMaxY();
        this.minX = fromPoints.getMinX();
        this.minY = fromPoints.getMinY();
    }

    @Override
    public double getMinX() {
        return this.minX;
    }

    @Override
    public double getMinY() {
        return this.minY;
    }

    @Override
    public double getMaxX() {
        return this.maxX;
    }

    @Override
    public double getMaxY() {
        return this.maxY;
    }
}
