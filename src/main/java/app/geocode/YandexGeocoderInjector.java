/*
 * Field-injection helper that stores the given YandexApiService in the geocoder's package-private
 * apiService field.
 */
package app.geocode;

import ru.zenrenix.taxophone.api.yandex.YandexApiService;

public abstract class YandexGeocoderInjector {
    public static void injectApiService(YandexGeocoder fragment, YandexApiService yandexApiService) {
        fragment.apiService = yandexApiService;
    }
}
