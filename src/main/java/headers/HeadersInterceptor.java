package headers;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import tellato.VtmSelector;

/**
 * Sends the selected service's key, the group key and the request algorithm with each request.
 */
public class HeadersInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(addHeaders(chain.request().newBuilder(), chain.request()).build());
    }

    /**
     * The service key is read for every request, so a change of service takes effect at once; a
     * key the request already carries stays.
     */
    protected Request.Builder addHeaders(Request.Builder builder, Request request) {
        String keyHeader = TaxophoneApiParamsKeeper.keyHeader();
        if (request.header(keyHeader) == null) {
            String key = VtmSelector.getInstance().getSelectedVtmKey();
            builder.header(keyHeader, key != null ? key : "");
        }
        return builder
                .header(TaxophoneApiParamsKeeper.groupKeyHeader(),
                        TaxophoneApplication.instance().getString(R.string.virtual_services_list_key))
                .header(TaxophoneApiParamsKeeper.requestAlgHeader(), TaxophoneApiParamsKeeper.requestAlgHeaderValue());
    }
}
