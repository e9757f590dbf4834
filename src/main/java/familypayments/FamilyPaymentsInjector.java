/*
 * Static setters that write services into fields of a FamilyPaymentsPresenter, one setter per
 * field, so those fields have to be reachable from this package. Each call overwrites the field
 * without any check, and a null value is stored as given. Setter and field names differ: for
 * example, setInitialDataLoader fills applicationProvider and setPaymentController fills
 * paymentProvider.
 */
package familypayments;

import analytics.AnalyticsManager;
import app.logging.Logger2;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import auth.AuthManager;
import clientinfo.ClientInfoManager;
import family.payments.FamilyPaymentsPresenter;
import startup.InitialDataLoader;

/**
 * Sets the FamilyPaymentsPresenter's services, as the app component hands them over.
 */
public final class FamilyPaymentsInjector {

    /**
     * Never instantiated; only the static setters are used.
     */
    private FamilyPaymentsInjector() {
    }

    public static void setAnalytics(FamilyPaymentsPresenter instance, AnalyticsManager value) {
        instance.analyticsProvider = value;
    }

    public static void setClientInfoManager(FamilyPaymentsPresenter instance, ClientInfoManager value) {
        instance.clientInfoProvider = value;
    }

    public static void setAuthManager(FamilyPaymentsPresenter instance, AuthManager value) {
        instance.authProvider = value;
    }

    public static void setLogger(FamilyPaymentsPresenter instance, Logger2 value) {
        instance.loggingProvider = value;
    }

    public static void setInitialDataLoader(FamilyPaymentsPresenter instance, InitialDataLoader value) {
        instance.applicationProvider = value;
    }

    public static void setPaymentController(FamilyPaymentsPresenter instance, PaymentController value) {
        instance.paymentProvider = value;
    }

    public static void setOrderProvider(FamilyPaymentsPresenter instance, OrderProvider value) {
        instance.orderProvider = value;
    }
}
