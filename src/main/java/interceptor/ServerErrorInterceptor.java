package interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Turns a 5xx answer into an IOException, so the client treats a failing server like an
 * unreachable one.
 */
public class ServerErrorInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.code() >= 500) {
            int code = response.code();
            response.close();
            throw new IOException("server error " + code + " for " + chain.request().url());
        }
        return response;
    }
}
