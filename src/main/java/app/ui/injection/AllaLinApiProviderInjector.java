package app.ui.injection;

import allalin.AllaLinApiProvider;

/**
 * Gives the 2GIS API provider its HTTP client builder.
 */
public interface AllaLinApiProviderInjector {
    void inject(AllaLinApiProvider apiProvider);
}
