package logging;

import app.logging.Logger2;

/**
 * Where the screens' stream subscriptions send the errors they do not handle: the app's log.
 */
public class ErrorLogger {
    private static ErrorLogger instance;

    public static synchronized ErrorLogger getInstance() {
        if (instance == null) {
            instance = new ErrorLogger();
        }
        return instance;
    }

    public void log(Throwable error) {
        Logger2.getInstance().logException(error);
    }

    public void logException(Throwable error) {
        log(error);
    }
}
