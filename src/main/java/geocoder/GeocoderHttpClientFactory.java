package geocoder;

import ia.d0_2;
import ia.w_2;
import ia.z_2;

import interceptor.ServerErrorInterceptor;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import app.network.ConnectionTimeoutBase;

import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

import service.ServiceName;

import tellato.VtmSelector;

/**
 * Builds the HTTP client for geocoder requests. The same timeout from the base class applies to
 * connecting, reading and writing.
 */
public class GeocoderHttpClientFactory extends ConnectionTimeoutBase {

    private static final String apiKeyHeader = TaxophoneApiParamsKeeper.keyHeader();
    private static final String clientTypeHeader = TaxophoneApiParamsKeeper.clientTypeIdHeader();
    private static final String clientTypeValue = TaxophoneApiParamsKeeper.clientTypeTaxophoneValue();

    /**
     * Uses the platform's default hostname verifier, so host checks match what HttpsURLConnection
     * does.
     */
    private static boolean verifyHostname(String h, SSLSession s) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(h, s);
    }

    /**
     * Adds the API key, client type and JSON content type to every request. A missing selected key
     * sends an empty header value; the header is never left out.
     */
    private static d0_2 addAuthHeaders(w_2.a_2 chain) {
        var request = chain.request();
        // Read on every request, so switching the selected VTM takes effect without rebuilding the
        // client.
        var apiKey = VtmSelector.getInstance().getSelectedVtmKey();

        var requestBuilder = request.h()
                .a(apiKeyHeader, apiKey != null ? apiKey : "")
                .a(clientTypeHeader, clientTypeValue)
                .a("Content-Type", "application/json");

        return chain.a(requestBuilder.b());
    }

    /**
     * Returns an unbuilt builder, so callers can still change it before building. The auth headers
     * interceptor is added before the server error interceptor.
     */
    public z_2.a_2 createClient() {
        // Used as milliseconds for all three timeouts below.
        var timeout = getConnectionTimeout();
        var serviceName = new ServiceName("geocoder_api");

        return new z_2.a_2()
                .H(GeocoderHttpClientFactory::verifyHostname)
                .c(timeout, TimeUnit.MILLISECONDS)
                .U(timeout, TimeUnit.MILLISECONDS)
                .I(timeout, TimeUnit.MILLISECONDS)
                .J(true)
                .a(GeocoderHttpClientFactory::addAuthHeaders)
                .a(new ServerErrorInterceptor())
                .a(serviceName);
    }
}
