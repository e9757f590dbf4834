package di;

import analytics.AnalyticsManager;

/**
 * Hands the app's AnalyticsManager to the component.
 */
public class AnalyticsManagerHolder {

    public AnalyticsManager provideAnalyticsManager() {
        return AnalyticsManager.getInstance();
    }
}
