/*
 * Debug-only logging helper reached through a lazily created shared instance. Every output method
 * first checks isLoggingEnabled, which follows DebugConfig.isDebugBuild, so non-debug builds write
 * nothing to logcat. Plain messages use the caller's simple class name as the tag. Tagged variants
 * upper-case the tag and prefix the message with the class name. The HTTP helpers flatten a
 * request or response into one log entry, and logUncaughtErrors points RxJava's global error
 * handler either at local stack traces or at AnalyticsManager.
 */
package app.logging;

import android.util.Log;

import analytics.AnalyticsManager;
import io.reactivex.plugins.RxJavaPlugins;
import okhttp3.Request;
import okio.Buffer;
import debug.DebugConfig;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class Logger2 {
    private static Logger2 instance;

    /**
     * The instance is created on the first call, and later calls return that same object.
     */
    public static Logger2 getInstance() {
        if (instance == null) {
            instance = new Logger2();
        }

        return instance;
    }

    /**
     * Gives the text "null" for a null list, otherwise the size as text; for example, a
     * three-element list gives "3".
     */
    public String describeListSize(List list) {
        if (list == null) {
            return "null";
        }

        return String.valueOf(list.size());
    }

    public boolean isLoggingEnabled() {
        return DebugConfig.isDebugBuild();
    }

    public void debug(Class callerClass, String message) {
        if (!isLoggingEnabled())
            return;
        Log.d(callerClass.getSimpleName(), message);
    }

    public void debugWithTag(Class callerClass, String tag, String message) {
        if (!isLoggingEnabled())
            return;
        // Example: tag "net" from class Foo with message "ok" is logged under tag NET as "Foo:
        // ok". The tag must not be null, since toUpperCase is called on it.
        tag = tag.toUpperCase();
        message = callerClass.getSimpleName() + ": " + message;
        Log.d(tag, message);
    }

    public void debugRaw(String tag, String message) {
        if (isLoggingEnabled()) {
            Log.d(tag, message);
        }
    }

    public void log(Class callerClass, String message) {
        debug(callerClass, message);
    }

    public void debug(Class callerClass, String tag, String message) {
        debugWithTag(callerClass, tag, message);
    }

    public void error(Throwable t) {
        logException(t);
    }

    public void logError(Throwable t) {
        logException(t);
    }

    /**
     * Wraps the throwable as the cause of a new Exception with a fixed message and prints that
     * trace, so the original stack appears under "Caused by".
     */
    public void logException(Throwable t) {
        if (isLoggingEnabled()) {
            new Exception("\u041e\u0442\u043b\u043e\u0432\u043b\u0435\u043d\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430", t).printStackTrace();
        }
    }

    public void logRequest(Request httpRequest, String tag) {
        if (!isLoggingEnabled())
            return;
        if (httpRequest == null)
            return;

        String message = httpRequest.toString();

        // The body is written into an okio Buffer and appended as UTF-8 text. If the write throws
        // an IOException, the body is simply left out of the message.
        if (httpRequest.body() != null) {
            try {
                Buffer textBuffer = new Buffer();
                httpRequest.body().writeTo(textBuffer);
                message += " | " + textBuffer.readUtf8();
            } catch (IOException e) {
            }
        }

        // Headers go on their own line after the URL line and the body.
        message += " | Headers: " + "\n" + httpRequest.headers();

        tag = tag.toUpperCase();
        Log.d(tag, message);
    }

    public void logResponse(Response response, String tag) {
        if (!isLoggingEnabled())
            return;
        if (response == null)
            return;

        String message = response.toString();

        // Retrofit's body is appended through its toString, so how it reads depends on the body's
        // type.
        Object body = response.body();

        if (body != null) {
            message += " | " + body;
        }

        tag = tag.toUpperCase();
        Log.d(tag, message);
    }

    /**
     * Sets the process-wide RxJava error handler. Debug builds print errors locally, and other
     * builds pass them to AnalyticsManager.recordException. Each call replaces any handler set
     * before.
     */
    public void logUncaughtErrors() {
        if (isLoggingEnabled()) {
            RxJavaPlugins.setErrorHandler(throwable -> logException(throwable));
        }
        else {
            AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
            RxJavaPlugins.setErrorHandler(analyticsManager::recordException);
        }

    }
}
