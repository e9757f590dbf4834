package app.di;

import app.profile.ProfileContract;
import app.profile.ProfilePresenter;

/**
 * Makes the screen's presenter for the activity the module holds.
 */
public final class UserInfoPresenterProvider {
    private UserInfoPresenterProvider() {
    }

    public static ProfileContract providePresenter(MapModule module) {
        return new ProfilePresenter(module.getContext());
    }
}
