package app.di;

import app.geocode2.YandexHttpClientFactory;

import okhttp3.OkHttpClient;

/**
 * Module that makes the OkHttp builder with YandexHttpClientFactory (the Yandex geocoder client).
 */
public class OkHttpBuilderFromCreatorD {

    private final YandexHttpClientFactory creator;

    public OkHttpBuilderFromCreatorD(YandexHttpClientFactory creator) {
        this.creator = creator;
    }

    public OkHttpClient.Builder provideOkHttpBuilder() {
        return creator.createClientBuilder();
    }
}
