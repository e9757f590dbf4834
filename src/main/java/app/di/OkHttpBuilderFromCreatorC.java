package app.di;

import geocoder.GeocoderHttpClientFactory;

import okhttp3.OkHttpClient;

/**
 * Module that makes the OkHttp builder with GeocoderHttpClientFactory (the TM geoservice client).
 */
public class OkHttpBuilderFromCreatorC {

    private final GeocoderHttpClientFactory creator;

    public OkHttpBuilderFromCreatorC(GeocoderHttpClientFactory creator) {
        this.creator = creator;
    }

    public OkHttpClient.Builder provideOkHttpBuilder() {
        return creator.createClient();
    }
}
