package app.ui.injection;

import allalin.AllaLinApiProvider;

/**
 * Member injector for AllaLinApiProvider; callers pass the target object itself.
 */
public interface AllaLinInjector {
    void inject(AllaLinApiProvider target);
}
