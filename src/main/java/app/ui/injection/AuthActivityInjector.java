/*
 * Single-method contract for filling an AuthActivity, built by AuthActivityFactory.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.auth.AuthActivity;

public interface AuthActivityInjector {
    void inject(AuthActivity view);
}
