/*
 * Writes each dependency of an AuthPresenter2 straight into its field, with one static method per
 * field. Nothing is checked or copied, so a call overwrites the field with the given reference,
 * null included, and a second call keeps only the last value. The class holds no state of its own.
 * The caller must run every needed setter before the presenter uses that dependency.
 */
package app.auth;

import analytics.AnalyticsManager;

import app.language2.LanguageManager;

import app.orders2.PaymentController;

import app.promotion.PromotionFacade;

import auth.AuthManager;

import bradadex.cache.BradaDexProvider;

import startup.InitialDataLoader;

import push.PushProvider;

import tellato.VtmSelector;

import clientinfo.ClientInfoManager;

import app.logging.Logger2;

/**
 * Static setters for AuthPresenter2's dependencies.
 */
public abstract class AuthComponentInjector {

    public static void setAnalyticsProvider(AuthPresenter2 receiver, AnalyticsManager analyticsProvider) {
        receiver.analyticsProvider = analyticsProvider;
    }

    /**
     * The applicationProvider field receives an InitialDataLoader.
     */
    public static void setApplicationProvider(AuthPresenter2 receiver, InitialDataLoader applicationProvider) {
        receiver.applicationProvider = applicationProvider;
    }

    public static void setAuthProvider(AuthPresenter2 receiver, AuthManager authProvider) {
        receiver.authProvider = authProvider;
    }

    public static void setClientInfoProvider(AuthPresenter2 receiver, ClientInfoManager clientInfoProvider) {
        receiver.clientInfoProvider = clientInfoProvider;
    }

    public static void setLocaleProvider(AuthPresenter2 receiver, LanguageManager localeProvider) {
        receiver.localeProvider = localeProvider;
    }

    public static void setLoggingProvider(AuthPresenter2 receiver, Logger2 loggingProvider) {
        receiver.loggingProvider = loggingProvider;
    }

    public static void setPaymentProvider(AuthPresenter2 receiver, PaymentController paymentProvider) {
        receiver.paymentProvider = paymentProvider;
    }

    /**
     * The settingsProvider field takes a PromotionFacade rather than a settings type, so callers
     * pass the promotion facade here.
     */
    public static void setSettingsProvider(AuthPresenter2 receiver, PromotionFacade settingsProvider) {
        receiver.settingsProvider = settingsProvider;
    }

    public static void setPushProvider(AuthPresenter2 receiver, PushProvider pushProvider) {
        receiver.pushProvider = pushProvider;
    }

    public static void setBradaDexProvider(AuthPresenter2 receiver, BradaDexProvider bradaDexProvider) {
        receiver.bradaDexProvider = bradaDexProvider;
    }

    /**
     * The garlaVexProvider field holds a VtmSelector; NewsPresenterBinder sets the same type on
     * NewsPresenter2.
     */
    public static void setGarlaVexProvider(AuthPresenter2 receiver, VtmSelector garlaVexProvider) {
        receiver.garlaVexProvider = garlaVexProvider;
    }
}
