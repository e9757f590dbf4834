package app.injectors;

import app.language2.LanguageManager;

import ordertime.TimeProvider;

public abstract class ContextFieldInjector {

    /**
     * The language manager becomes the view's locale provider.
     */
    public static void injectCrewRepository(BundleInfoView obj, LanguageManager crewRepository){
        obj.localeProvider = crewRepository;
    }

    /**
     * The time provider is stored without checks.
     */
    public static void injectOrderMapper(BundleInfoView obj, TimeProvider orderMapper){
        obj.timeProvider = orderMapper;
    }

}
