/*
 * Static setters that each write one service from the app component into a field of an
 * AddCardPresenter: analytics, the payment controller and the logger. Nothing is checked, and each
 * call overwrites the field.
 */
package addcard;

import analytics.AnalyticsManager;
import app.logging.Logger2;
import app.mainmenu2.AddCardPresenter;
import app.orders2.PaymentController;

/**
 * Sets the AddCardPresenter's services, as the app component hands them over.
 */
public final class AddCardPresenterInjector {

    private AddCardPresenterInjector() {
    }

    public static void setAnalytics(AddCardPresenter instance, AnalyticsManager value) {
        instance.analyticsProvider = value;
    }

    public static void setPaymentController(AddCardPresenter instance, PaymentController value) {
        instance.paymentProvider = value;
    }

    public static void setLogger(AddCardPresenter instance, Logger2 value) {
        instance.loggingProvider = value;
    }
}
