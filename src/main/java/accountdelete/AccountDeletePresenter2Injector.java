/*
 * Static setters that each write one service from the app component straight into a field of an
 * AccountDeletePresenter2. Each setter overwrites its field without any check, so a null value is
 * stored as given.
 */
package accountdelete;

import account.delete.AccountDeletePresenter2;
import analytics.AnalyticsManager;
import app.logging.Logger2;
import app.orders2.PaymentController;
import app.promotion.PromotionFacade;
import auth.AuthManager;
import clientinfo.ClientInfoManager;
import push.PushProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import startup.InitialDataLoader;

/**
 * Sets the AccountDeletePresenter2's services, as the app component hands them over.
 */
public final class AccountDeletePresenter2Injector {

    /**
     * The constructor is private, so the class is never instantiated.
     */
    private AccountDeletePresenter2Injector() {
    }

    public static void setAnalytics(AccountDeletePresenter2 instance, AnalyticsManager value) {
        instance.analyticsProvider = value;
    }

    /**
     * The AuthManager goes into the authProvider field.
     */
    public static void setAuthManager(AccountDeletePresenter2 instance, AuthManager value) {
        instance.authProvider = value;
    }

    public static void setLogger(AccountDeletePresenter2 instance, Logger2 value) {
        instance.loggingProvider = value;
    }

    /**
     * The ClientInfoManager goes into the clientProvider field.
     */
    public static void setClientInfoManager(AccountDeletePresenter2 instance, ClientInfoManager value) {
        instance.clientProvider = value;
    }

    /**
     * The InitialDataLoader is stored in the applicationProvider field, the name the presenter
     * gives it.
     */
    public static void setInitialDataLoader(AccountDeletePresenter2 instance, InitialDataLoader value) {
        instance.applicationProvider = value;
    }

    /**
     * The PaymentController goes into paymentProvider, the same field name
     * AddCardPresenterInjector fills on its own presenter.
     */
    public static void setPaymentController(AccountDeletePresenter2 instance, PaymentController value) {
        instance.paymentProvider = value;
    }

    public static void setPromotionFacade(AccountDeletePresenter2 instance, PromotionFacade value) {
        instance.promotionProvider = value;
    }

    public static void setSavedAddressesProvider(AccountDeletePresenter2 instance, SavedAddressesProvider value) {
        instance.savedAddressesProvider = value;
    }

    public static void setPushProvider(AccountDeletePresenter2 instance, PushProvider value) {
        instance.pushProvider = value;
    }
}
