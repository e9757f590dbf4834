package di;

import ordertime.TimeProvider;

/**
 * Hands the app's TimeProvider to the component (the component names it HistoryNavigator).
 */
public class HistoryNavigatorHolder {

    public TimeProvider provideHistoryNavigator() {
        return TimeProvider.getInstance();
    }
}
