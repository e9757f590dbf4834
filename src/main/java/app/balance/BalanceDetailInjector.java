/*
 * Wires the balance detail screen by assigning a presenter and a view directly into a
 * BalanceDetailActivity's fields. Neither setter checks its argument, so passing null stores null.
 */
package app.balance;

import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;

public abstract class BalanceDetailInjector {
    public static void setPresenter(BalanceDetailActivity balanceDetailActivity, BalanceDetailPresenter balanceDetailPresenter) {
        balanceDetailActivity.presenter = balanceDetailPresenter;
    }

    public static void setView(BalanceDetailActivity balanceDetailActivity, BalanceDetailView view) {
        balanceDetailActivity.view = view;
    }
}
