package app.injectors;

import requirements.RequirementsRepository;

import app.transport.special.JaldaToService;

public abstract class TaxiServiceInjector {

    /**
     * Assigns directly to package-visible fields of the view.
     */
    public static void injectRequirementsProvider(RequirementsAttrsView obj, RequirementsRepository requirementsProvider){
        obj.requirementsProvider = requirementsProvider;
    }

    /**
     * The service is stored as the view's special transport provider.
     */
    public static void injectJaldaToProvider(RequirementsAttrsView obj, JaldaToService jaldaToProvider){
        obj.jaldaToProvider = jaldaToProvider;
    }

}
