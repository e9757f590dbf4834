/*
 * Writes a given OkHttp builder into a TMGeoserviceApiProvider's httpClientBuilder field.
 */
package geocoder;

import okhttp3.OkHttpClient;

public abstract class TMGeoserviceApiInjector {

    public static void injectBuilder(final TMGeoserviceApiProvider object, OkHttpClient.Builder value) {
        object.httpClientBuilder = value;
    }
}
