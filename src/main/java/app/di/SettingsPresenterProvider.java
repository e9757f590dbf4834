package app.di;

import app.menu.MainMenuPresenter;
import app.menu.SettingsPresenter;

/**
 * Makes the screen's presenter for the activity the module holds.
 */
public final class SettingsPresenterProvider {
    private SettingsPresenterProvider() {
    }

    public static MainMenuPresenter providePresenter(RideModule module) {
        return new SettingsPresenter(module.getContext());
    }
}
