/*
 * Each static setter writes one of the presenter's service fields directly, storing the given
 * value as is, null included.
 */
package guides;

import analytics.AnalyticsManager;
import app.guides.GuidesPresenter;
import app.logging.Logger2;

/**
 * Sets the GuidesPresenter's services, as the app component hands them over.
 */
public final class GuidesPresenterInjector {

    /**
     * No instances: the class only holds static setters.
     */
    private GuidesPresenterInjector() {
    }

    public static void setProfileStore(GuidesPresenter instance, GuidesProvider value) {
        instance.guidesProvider = value;
    }

    public static void setAnalytics(GuidesPresenter instance, AnalyticsManager value) {
        instance.analyticsProvider = value;
    }

    public static void setLogger(GuidesPresenter instance, Logger2 value) {
        instance.loggingProvider = value;
    }
}
