package di;

import app.di.FareModule;
import orders.CurrentOrdersPresenter;
import orders.OrdersPresenter;

/**
 * Makes the screen's presenter for the activity the module holds.
 */
public final class CurrentOrdersPresenterProvider {
    private CurrentOrdersPresenterProvider() {
    }

    public static CurrentOrdersPresenter provide(FareModule module) {
        return new OrdersPresenter(module.getContext());
    }
}
