package app.ui.injection;

import app.geocode2.YandexApiProvider;

/**
 * Member injector for YandexApiProvider; callers pass the client itself.
 */
public interface GeocodeInjector {
    void inject(YandexApiProvider target);
}
