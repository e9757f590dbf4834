/*
 * Stamps every request that passes through this OkHttp interceptor with the header named by
 * TaxophoneApiParamsKeeper.userAgentHeader(). intercept copies the request with that header and
 * proceeds, and userAgent builds the value from the app's version name and the device's maker,
 * model, OS release and screen density.
 */
package api.server;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

/**
 * Sends the app's User-Agent with each geocoder request.
 */
public class RequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any earlier value under that name, and the value is rebuilt for each
        // request.
        Request request = chain.request().newBuilder()
                .header(TaxophoneApiParamsKeeper.userAgentHeader(), userAgent())
                .build();
        return chain.proceed(request);
    }

    private static String userAgent() {
        Context context = TaxophoneApplication.instance();
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, an empty version is sent instead of failing the
            // request.
            version = "";
        }
        return TaxophoneApiParamsKeeper.buildUserAgent(version, Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.RELEASE, context.getResources().getDisplayMetrics().density);
    }
}
