/*
 * Contract with one method that takes a TMGeoserviceApiProvider to inject.
 */
package app.ui.injection;

import geocoder.TMGeoserviceApiProvider;

public interface GeoserviceInjector {
    void inject(TMGeoserviceApiProvider target);
}
