/*
 * Sends a history detail loading error to the presenter's load-error display.
 */
package ordershistory

class HistoryDetailFailureHandler(private val presenter: OrdersHistoryPresenter) {
    fun handleHistoryDetailFailure(error: Throwable) = presenter.showLoadError(error)
}
