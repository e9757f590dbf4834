/*
 * Static setters that store a presenter and a view into the presenter and view fields of an
 * AuthActivity.
 */
package app.auth;

import ru.zenrenix.taxophone.ui.auth.AuthActivity;

public abstract class AuthActivityBinder {

    public static void setPresenter(AuthActivity receiver, AuthPresenter presenter) {
        receiver.presenter = presenter;
    }

    public static void setView(AuthActivity receiver, AuthView2 view) {
        receiver.view = view;
    }
}
