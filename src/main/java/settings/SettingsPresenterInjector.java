/*
 * Writes each service the app component provides straight into its field on a SettingsPresenter,
 * one field per setter. The setters share no state, so they may be called in any order. The fields
 * must be reachable from this package.
 */
package settings;

import analytics.AnalyticsManager;
import app.language2.LanguageManager;
import app.logging.Logger2;
import app.menu.SettingsPresenter;
import app.order.OrderProvider;
import auth.AuthManager;
import clientinfo.ClientInfoManager;
import company.TaxiCompanyProvider;
import push.PushProvider;
import tellato.VtmSelector;

/**
 * Sets the SettingsPresenter's services, as the app component hands them over.
 */
public final class SettingsPresenterInjector {

    /**
     * Never instantiated; only the static setters are used.
     */
    private SettingsPresenterInjector() {
    }

    public static void setVtmSelector(SettingsPresenter instance, VtmSelector value) {
        // Each setter overwrites its field without a check, so passing null clears it.
        instance.garlaVexProvider = value;
    }

    public static void setLanguageManager(SettingsPresenter instance, LanguageManager value) {
        instance.localeProvider = value;
    }

    public static void setLogger(SettingsPresenter instance, Logger2 value) {
        instance.loggingProvider = value;
    }

    public static void setBradaDexProvider(SettingsPresenter instance, TaxiCompanyProvider value) {
        instance.contactProvider = value;
    }

    public static void setAuthManager(SettingsPresenter instance, AuthManager value) {
        instance.authProvider = value;
    }

    public static void setClientInfoManager(SettingsPresenter instance, ClientInfoManager value) {
        instance.clientProvider = value;
    }

    public static void setPushProvider(SettingsPresenter instance, PushProvider value) {
        instance.pushProvider = value;
    }

    public static void setAnalytics(SettingsPresenter instance, AnalyticsManager value) {
        instance.analyticsProvider = value;
    }

    public static void setOrderProvider(SettingsPresenter instance, OrderProvider value) {
        instance.orderProvider = value;
    }
}
