package di;

import app.logging.Logger2;

/**
 * Hands the app's Logger2 to the component.
 */
public class LoggerHolder {

    public Logger2 provideLogger() {
        return Logger2.getInstance();
    }
}
