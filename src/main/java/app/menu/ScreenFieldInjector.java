package app.menu;

import app.language2.LanguageManager;
import app.logging.Logger2;
import app.order.OrderProvider;

import analytics.AnalyticsManager;

import auth.AuthManager;

import clientinfo.ClientInfoManager;

import push.PushProvider;

import company.TaxiCompanyProvider;

import tellato.VtmSelector;

/**
 * Each method writes one package-visible presenter field.
 */
public abstract class ScreenFieldInjector {

    /**
     * The analytics manager fills analyticsProvider.
     */
    public static void injectAnalyticsProvider(SettingsPresenter obj, AnalyticsManager analyticsProvider){
        obj.analyticsProvider = analyticsProvider;
    }

    public static void injectAuthProvider(SettingsPresenter obj, AuthManager authProvider){
        obj.authProvider = authProvider;
    }

    public static void injectClientProvider(SettingsPresenter obj, ClientInfoManager clientProvider){
        obj.clientProvider = clientProvider;
    }

    public static void injectLocaleProvider(SettingsPresenter obj, LanguageManager localeProvider){
        obj.localeProvider = localeProvider;
    }

    /**
     * The logger fills loggingProvider.
     */
    public static void injectLoggingProvider(SettingsPresenter obj, Logger2 loggingProvider){
        obj.loggingProvider = loggingProvider;
    }

    public static void injectOrderProvider(SettingsPresenter obj, OrderProvider orderProvider){
        obj.orderProvider = orderProvider;
    }

    public static void injectPushProvider(SettingsPresenter obj, PushProvider pushProvider){
        obj.pushProvider = pushProvider;
    }

    /**
     * The company provider fills contactProvider.
     */
    public static void injectContactProvider(SettingsPresenter obj, TaxiCompanyProvider contactProvider){
        obj.contactProvider = contactProvider;
    }

    /**
     * The VTM selector fills garlaVexProvider.
     */
    public static void injectGarlaVexProvider(SettingsPresenter obj, VtmSelector garlaVexProvider){
        obj.garlaVexProvider = garlaVexProvider;
    }

}
