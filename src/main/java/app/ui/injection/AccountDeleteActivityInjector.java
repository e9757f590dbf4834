/*
 * Single-method contract for filling an AccountDeleteActivity, built by
 * AccountDeleteActivityFactory.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;

public interface AccountDeleteActivityInjector {
    void inject(AccountDeleteActivity view);
}
