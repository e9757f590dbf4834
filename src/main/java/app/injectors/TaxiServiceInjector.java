/*
 * Static setters that hand a RequirementsRepository and a JaldaToService to a
 * RequirementsAttrsView in this package.
 */
package app.injectors;

import requirements.RequirementsRepository;

import app.transport.special.JaldaToService;

public abstract class TaxiServiceInjector {

    /**
     * Assigns directly to package-visible fields of the view.
     */
    public static void injectRequirementsProvider(RequirementsAttrsView view, RequirementsRepository requirementsProvider){
        view.requirementsProvider = requirementsProvider;
    }

    /**
     * The assignment is as direct as in the method above, so passing null clears the field.
     */
    public static void injectJaldaToProvider(RequirementsAttrsView view, JaldaToService jaldaToProvider){
        view.jaldaToProvider = jaldaToProvider;
    }

}
