/*
 * Provides one static setter per service, each writing the given object straight into a field of
 * the ProfilePresenter. They work only on an instance that already exists. The fields are assigned
 * from another package, so ProfilePresenter must declare them public. Nothing here checks for null
 * or checks the order of calls; the last call for a field wins.
 */
package profile;

import analytics.AnalyticsManager;
import app.logging.Logger2;
import app.orders2.PaymentController;
import app.profile.ProfilePresenter;
import app.promotion.PromotionFacade;
import auth.AuthManager;
import clientinfo.ClientInfoManager;
import push.PushProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import startup.InitialDataLoader;
import tellato.VtmSelector;

/**
 * Sets the ProfilePresenter's services, as the app component hands them over.
 */
public final class ProfilePresenterInjector {

    private ProfilePresenterInjector() {
    }

    /**
     * The AuthManager is stored in the field named authProvider.
     */
    public static void setAuthManager(ProfilePresenter instance, AuthManager value) {
        instance.authProvider = value;
    }

    public static void setClientInfoManager(ProfilePresenter instance, ClientInfoManager value) {
        instance.clientProvider = value;
    }

    public static void setAnalytics(ProfilePresenter instance, AnalyticsManager value) {
        instance.analyticsProvider = value;
    }

    public static void setLogger(ProfilePresenter instance, Logger2 value) {
        instance.loggingProvider = value;
    }

    public static void setPaymentController(ProfilePresenter instance, PaymentController value) {
        instance.paymentProvider = value;
    }

    public static void setPromotionFacade(ProfilePresenter instance, PromotionFacade value) {
        instance.promotionProvider = value;
    }

    public static void setPushProvider(ProfilePresenter instance, PushProvider value) {
        instance.pushProvider = value;
    }

    /**
     * The VtmSelector is stored in garlaVexProvider, and in the next setter the InitialDataLoader
     * goes into applicationProvider, keeping the field names as they stand.
     */
    public static void setVtmSelector(ProfilePresenter instance, VtmSelector value) {
        instance.garlaVexProvider = value;
    }

    public static void setInitialDataLoader(ProfilePresenter instance, InitialDataLoader value) {
        instance.applicationProvider = value;
    }

    public static void setSavedAddressesProvider(ProfilePresenter instance, SavedAddressesProvider value) {
        instance.savedAddressesProvider = value;
    }
}
