package di;

import logging.AppLogger;

/**
 * Hands the app's AppLogger to the component.
 */
public class AppLoggerHolder {

    public AppLogger provideAppLogger() {
        return AppLogger.getInstance();
    }
}
