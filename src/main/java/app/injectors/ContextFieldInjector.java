/*
 * Static setters that store a LanguageManager and a TimeProvider directly into package-visible
 * fields of a BundleInfoView in this package, with no null checks.
 */
package app.injectors;

import app.language2.LanguageManager;

import ordertime.TimeProvider;

public abstract class ContextFieldInjector {

    public static void injectLocaleProvider(BundleInfoView view, LanguageManager localeProvider){
        view.localeProvider = localeProvider;
    }

    public static void injectTimeProvider(BundleInfoView view, TimeProvider timeProvider){
        view.timeProvider = timeProvider;
    }

}
