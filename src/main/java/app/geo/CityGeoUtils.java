/*
 * Static geometry helpers for city checks: two copies of a great-circle midpoint calculation that
 * differ only in return type, a case-insensitive city name lookup, and tests of whether a
 * coordinate lies inside a city. The city tests combine polygon containment from PolygonUtils with
 * radius checks from GeoUtils, and some let a polygonOnly flag drop the radius check. Nothing is
 * stored between calls; only isInCityOrNearby also reads the shared MapSettings instance.
 */
package app.geo;

import android.location.Location;

import java.util.List;

import app.geo.distance.GeoUtils;
import app.location.MapSettings;
import polygon.PolygonUtils;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

public abstract class CityGeoUtils {
    // Midpoint of the great-circle path between the two points.
    public static MapGeoPosition destinationPoint(double lat1, double lon1, double lat2, double lon2) {
        double deltaLon = Math.toRadians(lon2 - lon1);
        double lat1Radians = Math.toRadians(lat1);
        double lat2Radians = Math.toRadians(lat2);
        double lon1Radians = Math.toRadians(lon1);
        // Example (0, 0) to (0, 90): bx = 0 and by = 1, so latitude = atan2(0, √2) = 0 and
        // longitude = 0 + atan2(1, 1) = 45°. The longitude is lon1 plus an offset and is not
        // wrapped back into −180..180.
        double bx = Math.cos(lat2Radians) * Math.cos(deltaLon);
        double by = Math.cos(lat2Radians) * Math.sin(deltaLon);
        return new MapGeoPosition(Math.toDegrees(Math.atan2(Math.sin(lat1Radians) + Math.sin(lat2Radians), Math.sqrt((Math.cos(lat1Radians) + bx) * (Math.cos(lat1Radians) + bx) + (by * by)))), Math.toDegrees(lon1Radians + Math.atan2(by, bx + Math.cos(lat1Radians))));
    }

    // Midpoint of the great-circle path between the two points, as a Location.
    public static Location destinationLocation(double lat1, double lon1, double lat2, double lon2) {
        Location location = new Location("");
        // Same arithmetic as destinationPoint, but written into a new Location instead of a
        // MapGeoPosition.
        double deltaLon = Math.toRadians(lon2 - lon1);
        double lat1Radians = Math.toRadians(lat1);
        double lat2Radians = Math.toRadians(lat2);
        double lon1Radians = Math.toRadians(lon1);
        double bx = Math.cos(lat2Radians) * Math.cos(deltaLon);
        double by = Math.cos(lat2Radians) * Math.sin(deltaLon);
        location.setLatitude(Math.toDegrees(Math.atan2(Math.sin(lat1Radians) + Math.sin(lat2Radians), Math.sqrt((Math.cos(lat1Radians) + bx) * (Math.cos(lat1Radians) + bx) + (by * by)))));
        location.setLongitude(Math.toDegrees(lon1Radians + Math.atan2(by, bx + Math.cos(lat1Radians))));
        return location;
    }

    public static boolean hasCity(String cityName, List<CityInfo> list) {
        // Matches names case-insensitively and skips null entries. A null or empty name or list
        // returns false before any scan.
        if (list == null || list.isEmpty() || cityName == null || cityName.isEmpty()) {
            return false;
        }
        for (CityInfo cityInfo : list) {
            if (cityInfo != null && cityInfo.getName().equalsIgnoreCase(cityName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInCityArea(double latitude, double longitude, GeoPolygon geoPolygon, CityInfo.Circle2 cityCircle) {
        // The || short-circuits, so the city zone test runs only when the polygon does not contain
        // the point.
        return PolygonUtils.contains(new GeoPoint(latitude, longitude), geoPolygon) || GeoUtils.isInCityZone(latitude, longitude, cityCircle);
    }

    public static boolean isInCityBounds(Location location, CityInfo cityInfo, boolean polygonOnly) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Both tests run before the flag is read, so the circle test runs even when polygonOnly
        // discards its result.
        boolean contains = PolygonUtils.contains(new GeoPoint(latitude, longitude), cityInfo.getPolygon());
        boolean isInCityZone = GeoUtils.isInCityZone(latitude, longitude, cityInfo.getCityCircle());
        if (polygonOnly) {
            return contains;
        }
        return contains || isInCityZone;
    }

    public static boolean isInCityCircle(double latitude, double longitude, CityInfo.Circle2 cityCircle) {
        // A latitude or longitude of exactly 0.0 is rejected outright, so points on the equator or
        // the prime meridian give false. Otherwise the circle must report coordinates and a radius
        // before the distance test runs.
        if (cityCircle == null || latitude == 0.0d || longitude == 0.0d || !cityCircle.hasCoordinatesAndRadius()) {
            return false;
        }
        return GeoUtils.isWithinDistance(latitude, longitude, cityCircle.getLatitude(), cityCircle.getLongitude(), cityCircle.getRadius());
    }

    public static boolean isInCircleOfCity(Location location, CityInfo cityInfo) {
        // Same rules as isInCityCircle, except the circle comes from cityInfo. A null circle, or
        // one missing coordinates or a radius, gives false.
        if (cityInfo == null || location == null || location.getLatitude() == 0.0d || location.getLongitude() == 0.0d) {
            return false;
        }
        CityInfo.Circle2 cityCircle = cityInfo.getCityCircle();
        if (cityCircle != null && cityCircle.hasCoordinatesAndRadius()) {
            return GeoUtils.isWithinDistance(location.getLatitude(), location.getLongitude(), cityCircle.getLatitude(), cityCircle.getLongitude(), cityCircle.getRadius());
        }
        return false;
    }

    /**
     * Without a city circle, it falls back to the map position with the service radius, in metres,
     * as the radius.
     */
    public static boolean isInCityOrNearby(Location location, CityInfo cityInfo, boolean polygonOnly) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        GeoPoint geoPoint2 = new GeoPoint(latitude, longitude);
        boolean contains = PolygonUtils.contains(geoPoint2, cityInfo.getPolygon());
        CityInfo.Circle2 cityCircle = cityInfo.getCityCircle();
        MapGeoPosition position = MapSettings.getInstance().getPosition();
        double serviceRadiusMetres = MapSettings.getInstance().getServiceRadiusMetres();
        // The map position and service radius are read on every call but used only when the circle
        // is null. The distance is computed even when polygonOnly returns the polygon result
        // alone.
        boolean isWithinDistance = cityCircle != null ? GeoUtils.isWithinDistance(cityCircle.getLatitude(), cityCircle.getLongitude(), location.getLatitude(), location.getLongitude(), cityCircle.getRadius()) : GeoUtils.isWithinDistance(position.getLatitude(), position.getLongitude(), location.getLatitude(), location.getLongitude(), serviceRadiusMetres);
        if (polygonOnly) {
            return contains;
        }
        return contains || isWithinDistance;
    }
}
