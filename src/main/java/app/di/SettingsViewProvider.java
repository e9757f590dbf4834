package app.di;

import app.menu.MainMenuView;
import app.menu.SettingsView;

/**
 * Makes the screen's view for the activity the module holds.
 */
public final class SettingsViewProvider {
    private SettingsViewProvider() {
    }

    public static MainMenuView provideView(RideModule module) {
        return new SettingsView(module.getContext());
    }
}
