package feedback;

import analytics.AnalyticsManager;

/**
 * The feedback screen's logic: loads the selected service's support contacts into the view and
 * opens the one the user taps.
 */
public interface ChatLinksContract {
    void attachView(Object view);

    void detach();

    AnalyticsManager getAnalytics();

    void loadLinks();
}
