/*
 * Writes the given OkHttp builder, even null, straight into a provider's package-visible
 * clientBuilder field.
 */
package app.geocode2;

import okhttp3.OkHttpClient;

public abstract class YandexApiProviderInjector {
    public static void setClientBuilder(YandexApiProvider provider, OkHttpClient.Builder clientBuilder){
        provider.clientBuilder = clientBuilder;
    }
}
