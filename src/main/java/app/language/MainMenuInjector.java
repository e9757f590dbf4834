/*
 * Static setters that write analytics, locale and logging providers straight into a
 * LanguagePresenter's fields, which must be reachable from this package; each call replaces the
 * earlier value.
 */
package app.language;

import analytics.AnalyticsManager;

import app.language2.LanguageManager;

import app.logging.Logger2;

/**
 * Assigns dependencies into the language presenter.
 */
public abstract class MainMenuInjector {
    public static void setAnalyticsProvider(LanguagePresenter impl, AnalyticsManager analyticsProvider) {
        impl.analyticsProvider = analyticsProvider;
    }

    public static void setLocaleProvider(LanguagePresenter impl, LanguageManager localeProvider) {
        impl.localeProvider = localeProvider;
    }

    public static void setLoggingProvider(LanguagePresenter impl, Logger2 loggingProvider) {
        impl.loggingProvider = loggingProvider;
    }
}
