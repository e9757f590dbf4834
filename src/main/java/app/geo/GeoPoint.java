/*
 * Immutable latitude and longitude pair in degrees with spherical-earth helpers. destination moves
 * along a bearing, and distanceTo measures the great-circle distance; both use the same sphere
 * radius.
 */
package app.geo;

public class GeoPoint {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoPoint destination(double distance, double bearing) {
        // Distance over the radius gives the angular distance in radians, and bearing is in
        // degrees clockwise from north. Example: distance 1000 at bearing 0 from (0, 0) gives
        // about 0.000157 rad, so latitude ≈ 0.00898° and longitude stays 0.
        double angularDistance = distance / 6378137.0d;
        double bearingRadians = bearing * 0.017453292519943295d;
        double latRadians = this.latitude * 0.017453292519943295d;
        double lonRadians = this.longitude * 0.017453292519943295d;
        double destLatRadians = Math.asin((Math.sin(latRadians) * Math.cos(angularDistance)) + (Math.cos(latRadians) * Math.sin(angularDistance) * Math.cos(bearingRadians)));
        return new GeoPoint(destLatRadians / 0.017453292519943295d, (lonRadians + Math.atan2(Math.sin(bearingRadians) * Math.sin(angularDistance) * Math.cos(latRadians), Math.cos(angularDistance) - (Math.sin(latRadians) * Math.sin(destLatRadians)))) / 0.017453292519943295d);
    }

    public double distanceTo(GeoPoint geoPoint) {
        double lat1 = getLatitude() * 0.017453292519943295d;
        double lat2 = geoPoint.getLatitude() * 0.017453292519943295d;
        double lon1 = getLongitude() * 0.017453292519943295d;
        double lon2 = geoPoint.getLongitude() * 0.017453292519943295d;
        // This is the haversine form: 1.2756274E7 is twice the 6378137 radius used in destination.
        // Math.min caps the root at 1, so rounding cannot push asin out of its domain into NaN.
        return Math.asin(Math.min(1.0d, Math.sqrt(Math.pow(Math.sin((lat2 - lat1) / 2.0d), 2.0d) + (Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2.0d), 2.0d))))) * 1.2756274E7d;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }
}
