package app.di;

import app.auth.AuthPresenter;
import app.auth.AuthPresenter2;

/**
 * Makes the log-in screen's presenter for the activity the module holds.
 */
public final class AuthPresenterProvider {
    private AuthPresenterProvider() {
    }

    public static AuthPresenter providePresenter(AuthModule module) {
        return new AuthPresenter2(module.getContext());
    }
}
