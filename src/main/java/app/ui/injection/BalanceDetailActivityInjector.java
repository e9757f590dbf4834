/*
 * Single-method contract for filling a BalanceDetailActivity, built by
 * BalanceDetailActivityFactory.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;

public interface BalanceDetailActivityInjector {
    void inject(BalanceDetailActivity view);
}
