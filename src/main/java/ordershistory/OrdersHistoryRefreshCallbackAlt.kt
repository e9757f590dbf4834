/*
 * Finish callback that, when run, shows the presenter view's photo upload error for the orders
 * list it captured.
 */
package ordershistory

import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity

class OrdersHistoryRefreshCallbackAlt(
    private val presenter: OrdersHistoryPresenter,
    private val orders: List<String>,
) : OrdersHistoryActivity.FinishCallback {
    override fun run() = presenter.view.showPhotoUploadError(orders)
}
