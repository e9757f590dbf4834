/*
 * Supplies OkHttp builders for geocoding requests, with the connect timeout read from an integer
 * resource and retry on connection failure enabled.
 */
package app.geocode2;

import okhttp3.OkHttpClient;

import app.network.ConnectionTimeoutBase;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class YandexHttpClientFactory extends ConnectionTimeoutBase {

    @Override
    protected int getConnectionTimeout(){
        return TaxophoneApplication
                .instance()
                .getResources()
                .getInteger(R.integer.yandex_connection_timeout);
    }

    public OkHttpClient.Builder createClientBuilder(){
        // Each call returns a fresh builder, and the resource value is taken as milliseconds, so
        // 5000 gives a five-second connect timeout.
        return new OkHttpClient.Builder()
                .connectTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true);
    }
}
