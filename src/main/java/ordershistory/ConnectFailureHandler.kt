/*
 * Routes a connection error into the presenter's call request failure handling.
 */
package ordershistory

class ConnectFailureHandler(private val presenter: OrdersHistoryPresenter) {
    fun handleConnectFailure(error: Throwable) = presenter.handleCallRequestFailure(error)
}
