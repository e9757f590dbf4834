package app.injectors;

import requirements.RequirementsRepository;

import app.transport.special.JaldaToService;

public abstract class TaxiServiceInjector {

    /**
     * Assigns directly to package-visible fields of the view; parameter names differ from the
     * field names.
     */
    public static void injectConnectionState(RequirementsAttrsView obj, RequirementsRepository connectionState){
        obj.requirementsProvider = connectionState;
    }

    /**
     * The service is stored as the view's special transport provider.
     */
    public static void injectDriverListProvider(RequirementsAttrsView obj, JaldaToService driverListProvider){
        obj.jaldaToProvider = driverListProvider;
    }

}
