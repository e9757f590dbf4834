package polygon;

import app.geo.GeoPoint;
import app.geo.GeoPolygon;

/**
 * Point-in-polygon by ray casting over latitude/longitude, good for city-sized areas.
 */
public final class PolygonUtils {
    private PolygonUtils() {
    }

    /** False for no polygon or one of fewer than three points. */
    public static boolean contains(GeoPoint point, GeoPolygon polygon) {
        if (point == null || polygon == null || polygon.getPoints() == null || polygon.getPoints().length < 3) {
            return false;
        }
        GeoPoint[] points = polygon.getPoints();
        double x = point.getLongitude();
        double y = point.getLatitude();
        boolean inside = false;
        for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
            double xi = points[i].getLongitude(), yi = points[i].getLatitude();
            double xj = points[j].getLongitude(), yj = points[j].getLatitude();
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }
}
