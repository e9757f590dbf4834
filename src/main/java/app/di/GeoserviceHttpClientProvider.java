package app.di;

import okhttp3.OkHttpClient;

/**
 * Gives the injectors the OkHttp builder of the TM geoservice client.
 */
public abstract class GeoserviceHttpClientProvider {

    public static OkHttpClient.Builder provideHttpClient(OkHttpBuilderFromCreatorC module) {
        return module.provideOkHttpBuilder();
    }
}
