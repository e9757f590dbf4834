/*
 * Resolves a coordinate into at most one suggested address through the shared Yandex client, and
 * tests whether a position lies inside a box around the current map centre. The box size comes
 * from the latitude and longitude deltas in the app settings, so the test depends on both the
 * stored map position and those settings.
 */
package geocoding2;

import com.google.gson.JsonElement;

import java.util.ArrayList;

import retrofit2.Response;

import app.location.MapSettings;
import app.logging.Logger2;
import settings.AppSettings;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

public abstract class YandexGeocoder {

    private static final YandexResponseParser parser = new YandexResponseParser();

    private static JsonElement fetchResponse(GeoPosition position) {
        // The API takes longitude first: latitude 55.75 and longitude 37.61 become "37.61,55.75".
        String geocode = String.format("%1$s,%2$s", position.getLongitude(), position.getLatitude());

        Response<JsonElement> response = app.geocode.YandexGeocoder.getInstance().forwardGeocode(geocode);

        if (!(response != null && response.body() != null && response.isSuccessful())) {
            Logger2.getInstance().debugWithTag(YandexGeocoder.class, "YANDEX_API", "response is null");
            return null;
        }

        return response.body();
    }

    /**
     * Returns a list holding only the first parsed feature, or an empty list on any failure.
     */
    public static ArrayList geocode(GeoPosition position) {
        JsonElement response = fetchResponse(position);
        return parser.parseFirstResult(response);
    }

    public static boolean isNearMapCenter(GeoPosition newPosition) {
        // Stays false unless both the new position and the map position carry coordinates.
        boolean isNear = false;
        if (newPosition != null && newPosition.withCoordinates()) {
            MapGeoPosition mapPosition = MapSettings.getInstance().getPosition();
            if (mapPosition != null && mapPosition.withCoordinates()) {
                double w2 = AppSettings.getInstance().getLatitudeDelta();
                double h2 = AppSettings.getInstance().getLongitudeDelta();

                // Bounds are strict: with centre 55.0, 37.0 and both deltas 0.01, a point is near
                // only when its latitude lies in (54.99, 55.01) and its longitude in (36.99,
                // 37.01).
                double topLatitude = mapPosition.getLatitude() + w2;
                double bottomLatitude = mapPosition.getLatitude() - w2;
                double topLongitude = mapPosition.getLongitude() - h2;
                double bottomLongitude = mapPosition.getLongitude() + h2;

                double newLatitude = newPosition.getLatitude();
                double newLongitude = newPosition.getLongitude();

                isNear = (newLatitude < topLatitude && newLatitude > bottomLatitude
                        && newLongitude > topLongitude && newLongitude < bottomLongitude);
            }
        }
        return isNear;
    }
}
