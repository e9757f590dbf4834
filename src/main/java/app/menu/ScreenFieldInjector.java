/*
 * Static setters that fill nine fields of a SettingsPresenter in this package. Nothing orders or
 * checks the calls, so any field that is never injected keeps the value the presenter gives it.
 */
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
     * Null arguments are stored as given, and no method here validates its input.
     */
    public static void injectAnalyticsProvider(SettingsPresenter presenter, AnalyticsManager analyticsProvider){
        presenter.analyticsProvider = analyticsProvider;
    }

    public static void injectAuthProvider(SettingsPresenter presenter, AuthManager authProvider){
        presenter.authProvider = authProvider;
    }

    public static void injectClientProvider(SettingsPresenter presenter, ClientInfoManager clientProvider){
        presenter.clientProvider = clientProvider;
    }

    /**
     * Field names differ from type names here and below: a LanguageManager goes into
     * localeProvider, a Logger2 into loggingProvider, and a TaxiCompanyProvider into
     * contactProvider.
     */
    public static void injectLocaleProvider(SettingsPresenter presenter, LanguageManager localeProvider){
        presenter.localeProvider = localeProvider;
    }

    public static void injectLoggingProvider(SettingsPresenter presenter, Logger2 loggingProvider){
        presenter.loggingProvider = loggingProvider;
    }

    public static void injectOrderProvider(SettingsPresenter presenter, OrderProvider orderProvider){
        presenter.orderProvider = orderProvider;
    }

    public static void injectPushProvider(SettingsPresenter presenter, PushProvider pushProvider){
        presenter.pushProvider = pushProvider;
    }

    public static void injectContactProvider(SettingsPresenter presenter, TaxiCompanyProvider contactProvider){
        presenter.contactProvider = contactProvider;
    }

    /**
     * The VTM selector fills garlaVexProvider.
     */
    public static void injectGarlaVexProvider(SettingsPresenter presenter, VtmSelector garlaVexProvider){
        presenter.garlaVexProvider = garlaVexProvider;
    }

}
