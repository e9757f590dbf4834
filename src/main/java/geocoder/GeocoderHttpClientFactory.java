/*
 * Builds the OkHttp client builder for geocoder requests. It uses the ConnectionTimeoutBase
 * timeout for connect, write and read, and turns on retry after connection failure. Interceptors
 * are added in an order that puts the auth headers on each request before ServerErrorInterceptor
 * and the ServiceName interceptor see it.
 */
package geocoder;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import interceptor.ServerErrorInterceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import app.network.ConnectionTimeoutBase;

import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

import service.ServiceName;

import tellato.VtmSelector;

public class GeocoderHttpClientFactory extends ConnectionTimeoutBase {

    /**
     * Header names and the client type value are read once, when the class loads.
     */
    private static final String apiKeyHeader = TaxophoneApiParamsKeeper.keyHeader();
    private static final String clientTypeHeader = TaxophoneApiParamsKeeper.clientTypeIdHeader();
    private static final String clientTypeValue = TaxophoneApiParamsKeeper.clientTypeTaxophoneValue();

    /**
     * Delegates to the platform default verifier, so hostnames are checked as HttpsURLConnection
     * would check them.
     */
    private static boolean verifyHostname(String h, SSLSession s) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(h, s);
    }

    private static Response addAuthHeaders(Interceptor.Chain chain) throws IOException {
        var request = chain.request();
        // Read on every request, so a change of selected service applies to the next call; with no
        // selection the header is still added, with an empty value.
        var apiKey = VtmSelector.getInstance().getSelectedVtmKey();

        var requestBuilder = request.newBuilder()
                .addHeader(apiKeyHeader, apiKey != null ? apiKey : "")
                .addHeader(clientTypeHeader, clientTypeValue)
                .addHeader("Content-Type", "application/json");

        return chain.proceed(requestBuilder.build());
    }

    public OkHttpClient.Builder createClient() {
        var timeout = getConnectionTimeout();
        var serviceName = new ServiceName("geocoder_api");

        // Returns the builder unbuilt, so callers can change settings before calling build.
        return new OkHttpClient.Builder()
                .hostnameVerifier(GeocoderHttpClientFactory::verifyHostname)
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(GeocoderHttpClientFactory::addAuthHeaders)
                .addInterceptor(new ServerErrorInterceptor())
                .addInterceptor(serviceName);
    }
}
