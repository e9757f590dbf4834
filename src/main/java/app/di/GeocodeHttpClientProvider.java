package app.di;

import okhttp3.OkHttpClient;

/**
 * Gives the injectors the OkHttp builder of the Yandex client.
 */
public abstract class GeocodeHttpClientProvider {

    public static OkHttpClient.Builder provideHttpClient(OkHttpBuilderFromCreatorD module) {
        return module.provideOkHttpBuilder();
    }
}
