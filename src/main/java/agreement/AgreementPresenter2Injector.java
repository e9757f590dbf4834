/*
 * Static setters that each write one service from the app component into a field of an
 * AgreementPresenter2, overwriting it without checks. The private constructor keeps the class from
 * being instantiated.
 */
package agreement;

import analytics.AnalyticsManager;
import app.logging.Logger2;
import app.order.OrderProvider;

/**
 * Sets the AgreementPresenter2's services, as the app component hands them over.
 */
public final class AgreementPresenter2Injector {

    private AgreementPresenter2Injector() {
    }

    public static void setAnalytics(AgreementPresenter2 instance, AnalyticsManager value) {
        instance.analyticsProvider = value;
    }

    public static void setLogger(AgreementPresenter2 instance, Logger2 value) {
        instance.loggingProvider = value;
    }

    public static void setOrderProvider(AgreementPresenter2 instance, OrderProvider value) {
        instance.orderProvider = value;
    }
}
