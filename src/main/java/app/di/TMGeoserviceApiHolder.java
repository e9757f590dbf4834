/*
 * Gives the component a geoservice by making a new TMGeoserviceApiProvider on each call and
 * returning its service.
 */
package app.di;

import geocoder.TMGeoserviceApiProvider;

import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

/**
 * Gives the geoservice, built by TMGeoserviceApiProvider.
 */
public class TMGeoserviceApiHolder {

    public TMGeoserviceApiService provideTMGeoserviceApiService() {
        return new TMGeoserviceApiProvider().getService();
    }
}
