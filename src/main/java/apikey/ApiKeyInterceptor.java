package apikey;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

/**
 * Sends a fixed API key with each request of a client that talks to the servers before any
 * service is chosen (the router ping).
 */
public class ApiKeyInterceptor implements Interceptor {
    private final String apiKey;

    public ApiKeyInterceptor(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .header(TaxophoneApiParamsKeeper.keyHeader(), apiKey)
                .build());
    }
}
