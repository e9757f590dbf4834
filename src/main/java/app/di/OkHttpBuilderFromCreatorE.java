package app.di;

import allalin.AllaLinClientConfig;

import okhttp3.OkHttpClient;

/**
 * Module that makes the OkHttp builder with AllaLinClientConfig (the AllaLin geocoder client).
 */
public class OkHttpBuilderFromCreatorE {

    private final AllaLinClientConfig creator;

    public OkHttpBuilderFromCreatorE(AllaLinClientConfig creator) {
        this.creator = creator;
    }

    public OkHttpClient.Builder provideOkHttpBuilder() {
        return creator.newClientBuilder();
    }
}
