package app.ui.injection;

import geocode2.GeocodeApiClient;

/**
 * Member injector for GeocodeApiClient; callers pass the client itself.
 */
public interface GeocodeInjector {
    void inject(GeocodeApiClient target);
}
