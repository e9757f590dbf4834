package push;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

import app.network.ConnectionTimeoutBase;

import api.server.LocaleProvider;

import headers.HeadersInterceptor;

import service.ServiceName;

/**
 * Supplies the OkHttp builder used for the push service. The timeout comes from the base class,
 * and the interceptor order below is the order in which requests pass through them.
 */
public class PushApiConfig extends ConnectionTimeoutBase {

    private static final String keyHeader = TaxophoneApiParamsKeeper.keyHeader();
    private static final String requestAlgHeader = TaxophoneApiParamsKeeper.requestAlgHeader();
    private static final String requestAlgHeaderValue = TaxophoneApiParamsKeeper.requestAlgHeaderValue();
    private static final String groupKeyHeader = TaxophoneApiParamsKeeper.groupKeyHeader();
    private static final String virtualServicesListKey = TaxophoneApplication.instance().getString(R.string.virtual_services_list_key);

    /**
     * @brief Строит HTTP-клиент для связи с сервисом пушей.
     * @details Настраивает таймаут, цепочку обработчиков, локаль и тэг запросов.
     * @return Возвращает построитель HTTP клиента для Push API сервиса.
     */
    public OkHttpClient.Builder createClientBuilder() {
        // The connect timeout is given in milliseconds. Headers are added first, then the locale,
        // and the "PUSH_API" service name (logging) is added last.
        return new OkHttpClient.Builder()
                .connectTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new HeadersInterceptor())
                .addInterceptor(new LocaleProvider())
                .addInterceptor(new ServiceName("PUSH_API"));
    }
}
