/*
 * Replaces a provider's clientBuilder directly; passing null makes createApiService return null.
 */
package allalin;

import okhttp3.OkHttpClient;

public abstract class AllaLinClientInjector {
    public static void setClientBuilder(AllaLinApiProvider allaLinApiServiceProvider, OkHttpClient.Builder clientBuilder) {
        allaLinApiServiceProvider.clientBuilder = clientBuilder;
    }
}
