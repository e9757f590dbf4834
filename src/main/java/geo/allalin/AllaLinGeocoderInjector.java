/*
 * Sets AllaLinGeocoder's package-private apiService directly, so the service can be supplied
 * without the application component.
 */
package geo.allalin;

import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;

public abstract class AllaLinGeocoderInjector {

    public static void injectApiService(AllaLinGeocoder instance, AllaLinApiService apiService) {
        instance.apiService = apiService;
    }
}
