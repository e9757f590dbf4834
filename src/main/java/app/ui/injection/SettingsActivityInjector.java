/*
 * Single-method contract for filling a SettingsActivity, built by SettingsActivityFactory.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.settings.SettingsActivity;

public interface SettingsActivityInjector {
    void inject(SettingsActivity view);
}
