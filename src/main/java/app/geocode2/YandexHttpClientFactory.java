package app.geocode2;

import ia.z_2;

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

    /**
     * Each call returns a new builder carrying the configured connection timeout.
     */
    public z_2.a_2 createClientBuilder(){
        return new z_2.a_2()
                .c(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .J(true);
    }
}
