package app.ui.injection;

import ru.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;

/**
 * Member injector for RenviLorActivity; callers pass the activity itself.
 */
public interface RenviLorActivityInjector {
    void inject(RenviLorActivity view);
}
