package app.di;

import ordershistory.OrdersHistoryPresenter;
import ordershistory.OrdersHistoryPresenter2;

/**
 * Makes the orders history presenter for the activity the module holds.
 */
public final class OrdersHistoryPresenterProvider {
    private OrdersHistoryPresenterProvider() {
    }

    public static OrdersHistoryPresenter2 providePresenter(RouteModule module) {
        return new OrdersHistoryPresenter(module.getContext());
    }
}
