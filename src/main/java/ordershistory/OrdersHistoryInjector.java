/*
 * Wires the orders history screen by storing a presenter and an OrderFeedbackView directly in
 * OrdersHistoryActivity's fields. Each setter only assigns the reference it gets, with no null
 * check.
 */
package ordershistory;

import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;

public abstract class OrdersHistoryInjector {
    public static void setPresenter(OrdersHistoryActivity ordersHistoryActivity, OrdersHistoryPresenter2 ordersHistoryPresenter) {
        ordersHistoryActivity.presenter = ordersHistoryPresenter;
    }

    public static void setView(OrdersHistoryActivity ordersHistoryActivity, OrderFeedbackView orderFeedbackView) {
        ordersHistoryActivity.view = orderFeedbackView;
    }
}
