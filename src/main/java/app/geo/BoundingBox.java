/*
 * Immutable box made only through fromPoints, which scans a list of GeoPoints and keeps the
 * smallest and largest latitude as X and the smallest and largest longitude as Y.
 */
package app.geo;

import java.util.List;

class BoundingBox {
    private final double maxX;
    private final double maxY;
    private final double minX;
    private final double minY;

    private BoundingBox(double minX, double minY, double maxX, double maxY) {
        this.maxX = maxX;
        this.minX = minX;
        this.maxY = maxY;
        this.minY = minY;
    }

    static BoundingBox fromPoints(List<GeoPoint> list) {
        // The mins start at Double.MAX_VALUE and the maxes at the opposite extreme, so the first
        // point sets all four. An empty list leaves them there, with min above max.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -1.7976931348623157E308d;
        double maxY = -1.7976931348623157E308d;
        // Example: points (10, 20) and (12, 18) give minX 10, maxX 12, minY 18, maxY 20.
        for (GeoPoint geoPoint : list) {
            double latitude = geoPoint.getLatitude();
            double longitude = geoPoint.getLongitude();
            minX = Math.min(minX, latitude);
            minY = Math.min(minY, longitude);
            maxX = Math.max(maxX, latitude);
            maxY = Math.max(maxY, longitude);
        }
        return new BoundingBox(minX, minY, maxX, maxY);
    }

    double getMaxX() {
        return this.maxX;
    }

    double getMinX() {
        return this.minX;
    }

    double getMaxY() {
        return this.maxY;
    }

    double getMinY() {
        return this.minY;
    }
}
