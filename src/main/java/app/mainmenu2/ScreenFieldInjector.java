/*
 * Static setters that place the analytics, payment and logging providers into an
 * AddCardPresenter's fields from outside it; each call only assigns, so the calls can come in any
 * order and nothing is stored here.
 */
package app.mainmenu2;

import analytics.AnalyticsManager;
import app.logging.Logger2;
import app.orders2.PaymentController;

public abstract class ScreenFieldInjector {
    public static void setAnalyticsProvider(AddCardPresenter target, AnalyticsManager analyticsProvider) {
        target.analyticsProvider = analyticsProvider;
    }

    public static void setPaymentProvider(AddCardPresenter target, PaymentController paymentProvider) {
        target.paymentProvider = paymentProvider;
    }

    public static void setLoggingProvider(AddCardPresenter target, Logger2 loggingProvider) {
        target.loggingProvider = loggingProvider;
    }
}
