package di;

import auth.AuthManager;

/**
 * Hands the app's AuthManager to the component.
 */
public class AuthManagerHolder {

    public AuthManager provideAuthManager() {
        return AuthManager.getInstance();
    }
}
