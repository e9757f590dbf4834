package app.language;

import analytics.AnalyticsManager;

import app.language2.LanguageManager;

import app.logging.Logger2;

/**
 * Assigns dependencies into the language presenter; the setter names do not match the field they
 * fill, so go by the assignment.
 */
public abstract class MainMenuInjector {
    public static void setDataSource(LanguagePresenter impl, AnalyticsManager provider) {
        impl.router = provider;
    }

    public static void setRouter(LanguagePresenter impl, LanguageManager provider) {
        impl.localeProvider = provider;
    }

    public static void setNavigator(LanguagePresenter impl, Logger2 provider) {
        impl.loggingProvider = provider;
    }
}
