/*
 * Contract for injecting dependencies into a given OrdersHistoryActivity instance.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;

public interface OrdersHistoryMembersInjector {
  void injectMembers(OrdersHistoryActivity ordersHistoryActivity);
}
