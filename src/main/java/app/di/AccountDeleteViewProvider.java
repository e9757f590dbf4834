package app.di;

import account.delete.AccountDeleteView;
import account.delete.AccountDeleteView2;

/**
 * Makes the screen's view for the activity the module holds.
 */
public final class AccountDeleteViewProvider {
    private AccountDeleteViewProvider() {
    }

    public static AccountDeleteView provideView(DriverModule module) {
        return new AccountDeleteView2(module.getContext());
    }
}
