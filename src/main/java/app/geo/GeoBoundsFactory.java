package app.geo;

import ru.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;

public abstract class GeoBoundsFactory {

    public static GeoBounds circleBounds(GeoPosition geoPosition, double radius) {
        return new CircleBounds(geoPosition, radius);
    }

    // Divides by the length in meters of one degree of latitude at the given latitude.
    public static double metersToLongitudeDegrees(double meters, double latitude) {
        // At latitude 0 the divisor is about 110574.27, so 1000 m gives about 0.00904 degrees.
        double latitudeRadians = latitude * 0.017453292519943295d;
        return meters / (Math.cos(2.0d * latitudeRadians) * -559.82d + 111132.92d + Math.cos(4.0d * latitudeRadians) * 1.175d + Math.cos(latitudeRadians * 6.0d) * -0.0023d);
    }
}
