/*
 * Forwards an orders list loading error to the presenter's list error callback.
 */
package ordershistory

class OrdersHistoryFailureHandler(private val presenter: OrdersHistoryPresenter) {
    fun handleOrdersHistoryFailure(error: Throwable) = presenter.onOrdersListError(error)
}
