package app.di;

import okhttp3.OkHttpClient;

/**
 * Gives the injectors the OkHttp builder of the push server client.
 */
public abstract class PushHttpClientProvider {
    public static OkHttpClient.Builder provideHttpClient(OkHttpBuilderFromCreatorF module) {
        return module.provideOkHttpBuilder();
    }
}
