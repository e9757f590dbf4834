package account.delete;

import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;

/**
 * Static setters that inject the presenter and view into an AccountDeleteActivity's fields.
 */
public abstract class AccountDeleteInjector {

    public static void setPresenter(AccountDeleteActivity activity, AccountDeletePresenter presenter) {
        activity.presenter = presenter;
    }

    public static void setView(AccountDeleteActivity activity, AccountDeleteView view) {
        activity.view = view;
    }
}
