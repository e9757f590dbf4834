package app.di;

import app.balance.BalanceDetailView;
import app.balance.BalanceDetailView2;

/**
 * Makes the screen's view for the activity the module holds.
 */
public final class BalanceDetailViewProvider {
    private BalanceDetailViewProvider() {
    }

    public static BalanceDetailView provideView(DispatchModule module) {
        return new BalanceDetailView2(module.getContext());
    }
}
