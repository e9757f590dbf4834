package app.format;

import android.animation.TypeEvaluator;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

/**
 * Geometry of map points: the bearing from one point to the next, the outermost point of a route in
 * a direction, the middle of a route, whether two points are the same place, and the path of a
 * moving marker.
 */
public final class BearingCalculator {
    /** Points closer than this (in degrees, about 10 cm) are the same place. */
    private static final double SAME_PLACE_DEGREES = 1e-6;

    public enum CompassDirection {
        NORTH, SOUTH, EAST, WEST
    }

    /**
     * The initial compass bearing from one point to the other, in degrees from north clockwise
     * (0 to 360), as a car marker is turned.
     */
    public float calculateBearing(LatLng from, LatLng to) {
        double fromLatitude = Math.toRadians(from.latitude);
        double toLatitude = Math.toRadians(to.latitude);
        double longitudeDelta = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(longitudeDelta) * Math.cos(toLatitude);
        double x = Math.cos(fromLatitude) * Math.sin(toLatitude)
                - Math.sin(fromLatitude) * Math.cos(toLatitude) * Math.cos(longitudeDelta);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    public float getBearing(LatLng from, LatLng to) {
        return calculateBearing(from, to);
    }

    /** The point of the route farthest in the direction; null for no points. */
    public static LatLng getExtremePoint(MapGeoPosition[] points, CompassDirection direction) {
        MapGeoPosition best = null;
        if (points != null) {
            for (MapGeoPosition point : points) {
                if (point == null) {
                    continue;
                }
                if (best == null
                        || direction == CompassDirection.NORTH && point.getLatitude() > best.getLatitude()
                        || direction == CompassDirection.SOUTH && point.getLatitude() < best.getLatitude()
                        || direction == CompassDirection.EAST && point.getLongitude() > best.getLongitude()
                        || direction == CompassDirection.WEST && point.getLongitude() < best.getLongitude()) {
                    best = point;
                }
            }
        }
        return best == null ? null : new LatLng(best.getLatitude(), best.getLongitude());
    }

    public static LatLng getCenter(List<MapGeoPosition> points) {
        return points == null ? null : getCenter(points.toArray(new MapGeoPosition[0]));
    }

    /** The middle of the box that holds the route; null for no points. */
    public static LatLng getCenter(MapGeoPosition[] array) {
        if (array == null || array.length == 0) {
            return null;
        }
        LatLng north = getExtremePoint(array, CompassDirection.NORTH);
        LatLng south = getExtremePoint(array, CompassDirection.SOUTH);
        LatLng east = getExtremePoint(array, CompassDirection.EAST);
        LatLng west = getExtremePoint(array, CompassDirection.WEST);
        return new LatLng((north.latitude + south.latitude) / 2, (east.longitude + west.longitude) / 2);
    }

    public static boolean isSameLocation(double latitude1, double longitude1, double latitude2, double longitude2) {
        return Math.abs(latitude1 - latitude2) < SAME_PLACE_DEGREES && Math.abs(longitude1 - longitude2) < SAME_PLACE_DEGREES;
    }

    public static boolean isSameLocation(LatLng first, LatLng second) {
        if (first == null || second == null) {
            return first == second;
        }
        return isSameLocation(first.latitude, first.longitude, second.latitude, second.longitude);
    }

    public static boolean isSamePosition(LatLng first, LatLng second) {
        return isSameLocation(first, second);
    }

    public static boolean isSamePlace(LatLng first, LatLng second) {
        return isSameLocation(first, second);
    }

    /** Moves a marker in a straight line, across the 180th meridian the short way. */
    public static class MarkerRotationEvaluator implements TypeEvaluator<LatLng> {
        @Override
        public LatLng evaluate(float fraction, LatLng from, LatLng to) {
            double longitudeDelta = to.longitude - from.longitude;
            if (Math.abs(longitudeDelta) > 180) {
                longitudeDelta -= Math.signum(longitudeDelta) * 360;
            }
            double longitude = from.longitude + longitudeDelta * fraction;
            if (longitude > 180) {
                longitude -= 360;
            } else if (longitude < -180) {
                longitude += 360;
            }
            return new LatLng(from.latitude + (to.latitude - from.latitude) * fraction, longitude);
        }
    }
}
