package app.di;

import app.balance.AccountHistoryPresenter;
import app.balance.BalanceDetailPresenter;

/**
 * Makes the screen's presenter for the activity the module holds.
 */
public final class BalanceDetailPresenterProvider {
    private BalanceDetailPresenterProvider() {
    }

    public static BalanceDetailPresenter providePresenter(DispatchModule module) {
        return new AccountHistoryPresenter(module.getContext());
    }
}
