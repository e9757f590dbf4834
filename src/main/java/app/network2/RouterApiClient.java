/*
 * Builds a Retrofit client for the router service once per process and uses it to test whether the
 * configured server answers. getInstance uses double-checked locking on a volatile field, so init
 * runs once and the instance is published only after init finishes. init limits TLS trust to a
 * bundled root certificate, adds the server URL, logging, API key and header interceptors, and
 * takes the base URL from ServerUrlInterceptor. That same interceptor object holds the demo-server
 * flag that isServerAvailable reads and setServerAvailable writes.
 */
package app.network2;

import com.google.gson.JsonObject;

import security.CertificateTrustManager;
import app.logging.Logger2;
import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;
import apikey.ApiKeyInterceptor;
import api.ApiClient;
import interceptors.LoggingInterceptor;
import interceptors.RequestHeadersInterceptor;
import api.server.ServerUrlInterceptor;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.router.RouterService;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

public class RouterApiClient {
    private static volatile RouterApiClient instance;

    private RouterService routerService;
    private ServerUrlInterceptor serverConfig;

    private RouterApiClient() {

    }

    public static RouterApiClient getInstance() {
        if (instance == null) {
            synchronized (RouterApiClient.class) {
                if (instance == null) {
                    // The client is built and initialised in a local variable and assigned only
                    // afterwards, so other threads never see a half-initialised object through the
                    // volatile field.
                    RouterApiClient client = new RouterApiClient();
                    client.init();
                    instance = client;
                }
            }
        }
        return instance;
    }

    /**
     * Initialises the SSL context with the given trust managers, null key managers and a fresh
     * SecureRandom, then returns its socket factory for OkHttp.
     */
    private SSLSocketFactory createSslSocketFactory(TrustManager[] trustManagers) throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustManagers, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    /**
     * Read and write timeouts come from this integer resource, used as milliseconds. The connect
     * timeout is fixed separately at 5000 ms.
     */
    private int getConnectionTimeout() {
        return TaxophoneApplication.instance().getResources().getInteger(R.integer.check_connection_timeout);
    }

    private void init() {
        try {
            // Trust comes only from the bundled root certificate resource. The same manager also
            // supplies the X509TrustManager that OkHttp needs alongside the socket factory.
            CertificateTrustManager certificateTrustManager = new CertificateTrustManager(TaxophoneApplication.instance(), new int[]{R.raw.tm_ca_root_cert});
            TrustManager[] trustManagers = new TrustManager[]{certificateTrustManager};
            HostnameVerifier hostnameVerifier = OkHostnameVerifier.INSTANCE;

            // Kept in a field because it is both an interceptor on every request and the holder of
            // the demo-server switch used further down.
            serverConfig = new ServerUrlInterceptor();

            // Application interceptors run in the order added. The URL interceptor runs first, and
            // the logging interceptor gets the request before the API key and header interceptors
            // change it.
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                    .sslSocketFactory(createSslSocketFactory(trustManagers), certificateTrustManager.getX509TrustManager())
                    .hostnameVerifier(hostnameVerifier)
                    .connectTimeout(5 * 1000, TimeUnit.MILLISECONDS)
                    .readTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                    .writeTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(serverConfig)
                    .addInterceptor(new LoggingInterceptor())
                    .addInterceptor(new ApiKeyInterceptor("taxophone_api"))
                    .addInterceptor(new RequestHeadersInterceptor());

            // Retrofit fixes the base URL from buildUrl at build time. Later changes to
            // serverConfig reach requests only through its role as an interceptor.
            Retrofit retrofit = new Retrofit.Builder()
                    .client(httpClientBuilder.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(serverConfig.buildUrl())
                    .build();

            routerService = retrofit.create(RouterService.class);
        } catch (NoSuchAlgorithmException | KeyManagementException | CertificateException | KeyStoreException | IOException e) {
            Logger2.getInstance().debug(ApiClient.class, "Init failed");
            Logger2.getInstance().logException(e);
        } catch (Exception e) {
            Logger2.getInstance().logException(e);
        }

    }

    /**
     * Runs the route call synchronously on the calling thread, so it must not be called from
     * Android's main thread. Any reply, including non-2xx ones, is returned as the Retrofit
     * Response. An IOException or RuntimeException is logged with the current URL, and the method
     * returns null.
     */
    public Response pingRoute() {
        Call<JsonObject> params = routerService.getRoute(TaxophoneApiParamsKeeper.getGroupRequest());

        try {
            Response<JsonObject> response = params.execute();
            Logger2.getInstance().debug(RouterApiClient.class, String.format("working url %s", serverConfig.buildUrl()));
            return response;
        }catch (IOException | RuntimeException io) {
            Logger2.getInstance().debug(RouterApiClient.class, String.format("%s not available", serverConfig.buildUrl()));
        }
        return null;
    }

    /**
     * Reads the demo-server flag held by serverConfig. setServerAvailable writes the same flag,
     * which is shared by every request made through this client.
     */
    public boolean isServerAvailable() {
        return serverConfig.getUseDemoServer();
    }

    public void setServerAvailable(boolean availableServer) {
        serverConfig.setUseDemoServer(availableServer);
    }
}
