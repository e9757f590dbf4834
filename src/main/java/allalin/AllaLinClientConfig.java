package allalin;

import okhttp3.OkHttpClient;

import api.server.RequestInterceptor;

import app.network.ConnectionTimeoutBase;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class AllaLinClientConfig extends ConnectionTimeoutBase {
    @Override
    protected int getConnectionTimeout() {
        // The value is read from an app resource and passed to the client as milliseconds.
        return TaxophoneApplication.instance().getResources().getInteger(R.integer.double_gis_connection_timeout);
    }

    /**
     * Each call returns a new builder that has the connect timeout, connection retry and a
     * RequestInterceptor applied.
     */
    public OkHttpClient.Builder newClientBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new RequestInterceptor());
    }
}
