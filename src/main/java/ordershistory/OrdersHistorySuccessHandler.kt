/*
 * Hands a loaded orders history list to the presenter.
 */
package ordershistory

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem

class OrdersHistorySuccessHandler(private val presenter: OrdersHistoryPresenter) {
    /**
     * Elements that are not OrdersHistoryItem are dropped, and a null list reaches the presenter
     * as null.
     */
    fun handleOrdersHistorySuccess(list: List<*>?) = presenter.onOrdersListLoaded(list?.filterIsInstance<OrdersHistoryItem>())
}
