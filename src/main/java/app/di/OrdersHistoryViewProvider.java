package app.di;

import ordershistory.OrderFeedbackView;
import ordershistory.OrdersHistoryMainView;

/**
 * Makes the orders history view for the activity the module holds.
 */
public final class OrdersHistoryViewProvider {
    private OrdersHistoryViewProvider() {
    }

    public static OrderFeedbackView provideView(RouteModule module) {
        return new OrdersHistoryMainView(module.getContext());
    }
}
