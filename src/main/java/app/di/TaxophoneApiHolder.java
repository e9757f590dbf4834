/*
 * Builds the Retrofit client for the taxi caller API from app resources. One ApiUrlInterceptor
 * does two jobs: it intercepts requests inside OkHttp and gives Retrofit its base URL. Any
 * exception is logged and turns into a null result.
 */
package app.di;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import api.server.ApiUrlInterceptor;

import app.logging.Logger2;

import interceptors.LoggingInterceptor;
import interceptors.RequestHeadersInterceptor;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

import security.CertificateTrustManager;

/**
 * Builds the taxi caller API service: TLS trusting the bundled root certificate
 * (R.raw.tm_ca_root_cert), the base URL and host rewriting of ApiUrlInterceptor, and the API's
 * request headers.
 */
public class TaxophoneApiHolder {

    public TaxophoneApiService provideTaxophoneApiService() {
        try {
            TaxophoneApplication app = TaxophoneApplication.instance();
            CertificateTrustManager trustManager = new CertificateTrustManager(app, new int[]{R.raw.tm_ca_root_cert});
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // init must run before getSocketFactory below; SSLContext throws IllegalStateException
            // if it is used before init.
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            // The same millisecond value limits connect, read and write; 5000 would give 5 s for
            // each.
            int timeout = app.getResources().getInteger(R.integer.check_connection_timeout);
            ApiUrlInterceptor urlInterceptor = new ApiUrlInterceptor();

            // Application interceptors run in the order they are added: URL rewriting first, then
            // headers, then logging last, so the log shows the request after both changes.
            // retryOnConnectionFailure lets OkHttp try again after a connection problem.
            OkHttpClient client = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager.getX509TrustManager())
                    // the server's certificate is checked against the bundled root and, by OkHttp's own
                    // verifier, its host name
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(urlInterceptor)
                    .addInterceptor(new RequestHeadersInterceptor())
                    .addInterceptor(new LoggingInterceptor())
                    .build();

            // buildBaseUrl is read only once, here, when the service is built. Its value must end
            // in a slash, or Retrofit.Builder.baseUrl throws IllegalArgumentException.
            return new Retrofit.Builder()
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(urlInterceptor.buildBaseUrl())
                    .build()
                    .create(TaxophoneApiService.class);
        } catch (Exception e) {
            // Any failure is logged here and the holder returns null instead of throwing.
            Logger2.getInstance().logException(e);
            return null;
        }
    }
}
