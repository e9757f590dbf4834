/*
 * Builds a Retrofit client for the payment gate from app resources. It finds the certificate's raw
 * resource by its name, puts it in a TLS context, uses one timeout for connect, read and write,
 * and joins the server and version strings into the base URL. Any exception along the way is
 * logged and gives a null result, which PaymentGateServiceFactory then rejects.
 */
package app.di;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import app.logging.Logger2;

import interceptors.LoggingInterceptor;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.payment.PaymentGateService;

import security.CertificateTrustManager;

/**
 * Builds the payment gate service: base URL {payment_server}/{payment_server_api_version}/, TLS
 * trusting the raw certificate named by R.string.paygate_cert_name.
 */
public class PaymentGateApiHolder {

    public PaymentGateService providePaymentGateService() {
        try {
            TaxophoneApplication app = TaxophoneApplication.instance();
            // The certificate is looked up by name when the app runs, so the string resource and
            // the raw file name must match.
            int certId = app.getResources().getIdentifier(app.getString(R.string.paygate_cert_name), "raw",
                    app.getPackageName());
            CertificateTrustManager trustManager = new CertificateTrustManager(app, new int[]{certId});
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            // One value in milliseconds is used for all three timeouts; a check_connection_timeout
            // of 5000 gives 5 s for each.
            int timeout = app.getResources().getInteger(R.integer.check_connection_timeout);

            OkHttpClient client = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager.getX509TrustManager())
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .addInterceptor(new LoggingInterceptor())
                    .build();

            // Server S and version V give "S/V/"; Retrofit.Builder.baseUrl throws
            // IllegalArgumentException unless the URL ends in a slash.
            String baseUrl = String.format("%1$s/%2$s/", app.getString(R.string.payment_server),
                    app.getString(R.string.payment_server_api_version));
            return new Retrofit.Builder()
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(baseUrl)
                    .build()
                    .create(PaymentGateService.class);
        } catch (Exception e) {
            // This catches failures from every step, such as an unknown TLS protocol or a bad base
            // URL.
            Logger2.getInstance().logException(e);
            return null;
        }
    }
}
