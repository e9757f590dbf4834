package api.server;

import java.io.IOException;

import app.language2.LanguageManager;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Tells the server the app's language (Accept-Language), so that its texts come in that language.
 */
public class LocaleProvider implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("Accept-Language", LanguageManager.getInstance().getSystemLocale().toLanguageTag())
                .build();
        return chain.proceed(request);
    }
}
