package app.geo.distance;

import com.google.android.gms.maps.model.LatLng;

import app.geo.GeoPoint;

import android.location.Location;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import app.location.MapSettings;

import config.GeoConfig;

/**
 * Утилиты расчёта расстояния между геокоординатами
 */
public abstract class GeoUtils {

    /** Расчёт расстояния между двумя гео объектами
     * @param lat1 - широта первой геоточки
     * @param lon1 - долгота первой геоточки
     * @param lat2 - широта второй геоточки
     * @param lon2 - долгота второй геоточки
     * @return расстояние между двумя геоточками в километрах
     */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        Location loc1 = new Location("");
        loc1.setLatitude(lat1);
        loc1.setLongitude(lon1);
        Location loc2 = new Location("");
        loc2.setLatitude(lat2);
        loc2.setLongitude(lon2);
        float distanceInMeters = loc1.distanceTo(loc2);
        // Location.distanceTo gives meters, so 1500 m becomes 1.5 km.
        return distanceInMeters / 1000.0;
    }

    /**
     * @param lat     - широта геоточки
     * @param lon     - долгота геоточки
     * @return - находится ли передаваемая точка внутри большого радиуса
     */
    public static boolean isWithinServiceRadius(double lat, double lon) {

        // The configured radius is in kilometers. 3 becomes 3000 m so it can be compared with
        // distanceBetween's meter result.
        double serviceRadiusInMeters = GeoConfig.getServiceRadius() * 1000.0;

        // A zero or negative radius means no limit, so every point counts as inside.
        if (serviceRadiusInMeters <= 0) {
            return true;
        }

        MapSettings mapSettings = MapSettings.getInstance();
        // Any failure while reading the center or measuring counts as outside the radius.
        try {
            double latPoint = mapSettings.getLatitude();
            double lonPoint = mapSettings.getLongitude();
            float[] dist = new float[1];
            Location.distanceBetween(
                    latPoint,
                    lonPoint,
                    lat,
                    lon,
                    dist);

            // Inclusive: a point exactly on the radius is inside.
            return dist[0] <= serviceRadiusInMeters;
        }
        catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The distance is in meters, because it is compared directly with the meter result of
     * distanceBetween.
     */
    public static boolean isWithinDistance(double latitude, double longitude, double centerLatitude, double centerLongitude, double distance) {
        try {
            float[] dist = new float[1];
            Location.distanceBetween(
                    centerLatitude,
                    centerLongitude,
                    latitude,
                    longitude,
                    dist);

            // Inclusive bound, unlike isInCityZone, which uses strict less-than.
            return dist[0] <= distance;
        }
        catch (Exception ignored) {

        }

        // Reached only when the measurement throws.
        return false;
    }

    /**
     * Находится ли переданная точка в окружности
     * @param lat     - широта геоточки
     * @param lon     - долгота геоточки
     * @param circle  - параметры окружности
     * @return - находится ли передаваемая точка внутри окружности
     */
    public static boolean isInCityZone(double lat, double lon, CityInfo.Circle2 circle) {
        // нет окружности - нет результата
        if (circle == null || circle.getRadius() <= 0)
            return false;
        // переводим метры в километры
        double radius = circle.getRadius() / 1000.0;
        // находится ли передаваемая точка в окружности
        return distanceKm(lat, lon, circle.getLatitude(), circle.getLongitude()) < radius;
    }

    /** Metres between two points along the Earth's surface. */
    public static double distance(LatLng from, LatLng to) {
        return new GeoPoint(from.latitude, from.longitude).distanceTo(new GeoPoint(to.latitude, to.longitude));
    }

    /** The point the given metres away from the start along the bearing (0 = north, clockwise). */
    public static LatLng offsetPosition(LatLng start, double meters, double bearing) {
        GeoPoint point = new GeoPoint(start.latitude, start.longitude).destination(meters, bearing);
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}
