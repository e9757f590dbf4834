package app.geo;

/**
 * A city's area as the server outlines it: its corner points in order.
 */
public class GeoPolygon {
    private final GeoPoint[] points;

    public GeoPolygon(GeoPoint[] points) {
        this.points = points;
    }

    public GeoPoint[] getPoints() {
        return points;
    }
}
