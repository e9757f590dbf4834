package ordershistory

class OrdersHistorySuccessHandler(private val presenter: OrdersHistoryPresenter) {
    /**
     * The list may be null; it is passed to the presenter unchanged.
     */
    fun handleOrdersHistorySuccess(list: List<*>?) = presenter.onOrdersHistoryLoadSuccess(list)
}
