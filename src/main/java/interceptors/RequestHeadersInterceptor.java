package interceptors;

import okhttp3.Request;
import headers.HeadersInterceptor;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import startup.InitialDataLoader;

/**
 * The taxi caller API's request headers: those of every request to the app's servers, plus the
 * platform, client type, application, the session of this start and a number for each request.
 */
public class RequestHeadersInterceptor extends HeadersInterceptor {

    @Override
    protected Request.Builder addHeaders(Request.Builder builder, Request request) {
        InitialDataLoader loader = InitialDataLoader.getInstance();
        return super.addHeaders(builder, request)
                .header(TaxophoneApiParamsKeeper.platformIdHeader(), TaxophoneApiParamsKeeper.platformIdHeaderValue())
                .header(TaxophoneApiParamsKeeper.clientTypeIdHeader(), TaxophoneApiParamsKeeper.clientTypeTaxophoneValue())
                .header(TaxophoneApiParamsKeeper.applicationIdHeader(), TaxophoneApplication.instance().getPackageName())
                .header(TaxophoneApiParamsKeeper.platformSessionIdHeader(), loader.getSessionId())
                .header(TaxophoneApiParamsKeeper.requestIdHeader(), loader.nextRequestId());
    }
}
