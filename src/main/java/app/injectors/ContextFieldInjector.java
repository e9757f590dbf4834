package app.injectors;

import app.language2.LanguageManager;

import ordertime.TimeProvider;

public abstract class ContextFieldInjector {

    /**
     * The language manager becomes the view's locale provider.
     */
    public static void injectLocaleProvider(BundleInfoView obj, LanguageManager localeProvider){
        obj.localeProvider = localeProvider;
    }

    /**
     * The time provider is stored without checks.
     */
    public static void injectTimeProvider(BundleInfoView obj, TimeProvider timeProvider){
        obj.timeProvider = timeProvider;
    }

}
