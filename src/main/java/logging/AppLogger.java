package logging;

import java.io.IOException;

import app.logging.Logger2;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import retrofit2.Response;

/**
 * The app's log of server traffic, and with it the client's online state: a successful answer
 * of the server means online, a failed connection or a lost network means offline.
 */
public class AppLogger {
    private static AppLogger instance;

    private final BehaviorSubject<Boolean> onlineState = BehaviorSubject.createDefault(true);

    public static synchronized AppLogger getInstance() {
        if (instance == null) {
            instance = new AppLogger();
        }
        return instance;
    }

    /** The online state, the current one first. */
    public Observable<Boolean> observeOnlineState() {
        return onlineState;
    }

    public boolean isOnline() {
        return Boolean.TRUE.equals(onlineState.getValue());
    }

    public void onSuccessfulResponse() {
        onlineState.onNext(true);
    }

    public void onRequestSucceeded() {
        onSuccessfulResponse();
    }

    /** The device's network came or went (from the connectivity broadcast). */
    public void onConnectivityChanged(boolean connected) {
        onlineState.onNext(connected);
    }

    public void logResponse(Response<?> response) {
        if (response == null) {
            return;
        }
        if (response.isSuccessful()) {
            onSuccessfulResponse();
        }
        Logger2.getInstance().logResponse(response, "server");
    }

    /** Logs the error; a failed connection (an I/O error) turns the state offline. */
    public void logError(Throwable error) {
        if (error instanceof IOException) {
            onlineState.onNext(false);
        }
        Logger2.getInstance().logException(error);
    }

    public void log(Class<?> callerClass, String message) {
        Logger2.getInstance().debug(callerClass, message);
    }

    public void logEvent(Class<?> callerClass, String event, String details) {
        Logger2.getInstance().debugWithTag(callerClass, event, details);
    }

    public void debugWithTag(Class<?> callerClass, String tag, String message) {
        Logger2.getInstance().debugWithTag(callerClass, tag, message);
    }
}
