package app.di;

import account.delete.AccountDeletePresenter;
import account.delete.AccountDeletePresenter2;

/**
 * Makes the screen's presenter for the activity the module holds.
 */
public final class AccountDeletePresenterProvider {
    private AccountDeletePresenterProvider() {
    }

    public static AccountDeletePresenter providePresenter(DriverModule module) {
        return new AccountDeletePresenter2(module.getContext());
    }
}
