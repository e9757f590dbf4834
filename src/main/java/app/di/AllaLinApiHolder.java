package app.di;

import allalin.AllaLinApiProvider;

import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;

/**
 * Gives the 2GIS geocoder service, built by AllaLinApiProvider.
 */
public class AllaLinApiHolder {

    public AllaLinApiService provideAllaLinApiService() {
        return new AllaLinApiProvider().createApiService();
    }
}
