package app.di;

import app.auth.AuthView2;
import ru.zenrenix.taxophone.ui.auth.AuthView;

/**
 * Makes the log-in screen's view for the activity the module holds.
 */
public final class AuthViewProvider {
    private AuthViewProvider() {
    }

    public static AuthView2 provideView(AuthModule module) {
        return new AuthView(module.getContext());
    }
}
