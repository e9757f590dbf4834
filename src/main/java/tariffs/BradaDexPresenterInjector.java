/*
 * Writes each service the app component provides straight into its field on a BradaDexPresenter,
 * one field per setter, in any order; null is stored as given.
 */
package tariffs;

import analytics.AnalyticsManager;
import app.logging.Logger2;
import bradadex.cache.BradaDexProvider;
import tellato.VtmSelector;

/**
 * Sets the BradaDexPresenter's services, as the app component hands them over.
 */
public final class BradaDexPresenterInjector {

    /**
     * Never instantiated; only the static setters are used.
     */
    private BradaDexPresenterInjector() {
    }

    public static void setVtmSelector(BradaDexPresenter instance, VtmSelector value) {
        instance.garlaVexProvider = value;
    }

    public static void setBradaDexProvider(BradaDexPresenter instance, BradaDexProvider value) {
        instance.bradaDexProvider = value;
    }

    public static void setAnalytics(BradaDexPresenter instance, AnalyticsManager value) {
        instance.analyticsProvider = value;
    }

    public static void setLogger(BradaDexPresenter instance, Logger2 value) {
        instance.loggingProvider = value;
    }
}
