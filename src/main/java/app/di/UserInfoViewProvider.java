package app.di;

import app.profile.ProfileView;
import app.profile.ProfileView2;

/**
 * Makes the screen's view for the activity the module holds.
 */
public final class UserInfoViewProvider {
    private UserInfoViewProvider() {
    }

    public static ProfileView provideView(MapModule module) {
        return new ProfileView2(module.getContext());
    }
}
