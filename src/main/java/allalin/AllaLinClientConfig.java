package allalin;

import ia.z_2;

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
     * Each call returns a new builder that has the connect timeout, J(true) and a
     * RequestInterceptor applied.
     */
    public z_2.a_2 newClientBuilder() {
        return new z_2.a_2()
                .c(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .J(true)
                .a(new RequestInterceptor());
    }
}
