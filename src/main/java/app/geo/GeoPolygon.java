package app.geo;

/**
 * A closed area given by its corner points in order (a city's "ranges").
 */
public class GeoPolygon {
    private final GeoPoint[] points;

    public GeoPolygon(GeoPoint[] points) {
        this.points = points != null ? points : new GeoPoint[0];
    }

    public GeoPoint[] getPoints() {
        return points;
    }

    /**
     * Whether the point lies inside (even-odd rule); fewer than three corners hold nothing.
     */
    public boolean contains(double latitude, double longitude) {
        boolean inside = false;
        for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
            double latI = points[i].getLatitude();
            double lonI = points[i].getLongitude();
            double latJ = points[j].getLatitude();
            double lonJ = points[j].getLongitude();
            if ((lonI > longitude) != (lonJ > longitude)
                    && latitude < (latJ - latI) * (longitude - lonI) / (lonJ - lonI) + latI) {
                inside = !inside;
            }
        }
        return points.length >= 3 && inside;
    }
}
