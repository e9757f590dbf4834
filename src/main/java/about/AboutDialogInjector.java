/*
 * Static setters that each write one service from the app component straight into a field of an
 * AboutPresenter2. Nothing is checked, so a null value is stored as given and any earlier value is
 * overwritten.
 */
package about;

import analytics.AnalyticsManager;
import app.about.AboutPresenter2;
import app.logging.Logger2;
import bradadex.cache.BradaDexProvider;
import guides.GuidesProvider;
import logging.AppLogger;
import tellato.VtmSelector;

/**
 * Sets the About presenter's services, as the app component hands them over.
 */
public final class AboutDialogInjector {

    /**
     * The private constructor keeps the class from being instantiated, so only its static setters
     * are used.
     */
    private AboutDialogInjector() {
    }

    public static void setVtmSelector(AboutPresenter2 instance, VtmSelector value) {
        instance.garlaVexProvider = value;
    }

    public static void setBradaDexProvider(AboutPresenter2 instance, BradaDexProvider value) {
        instance.bradaDexProvider = value;
    }

    public static void setProfileStore(AboutPresenter2 instance, GuidesProvider value) {
        instance.guidesProvider = value;
    }

    public static void setLogger(AboutPresenter2 instance, Logger2 value) {
        instance.loggingProvider = value;
    }

    public static void setAnalytics(AboutPresenter2 instance, AnalyticsManager value) {
        instance.analyticsProvider = value;
    }

    public static void setAppLogger(AboutPresenter2 instance, AppLogger value) {
        instance.connectivityProvider = value;
    }
}
