/*
 * Forwards an agreement loading error to the presenter's error callback.
 */
package ordershistory

class AgreementFailureHandler(private val presenter: OrdersHistoryPresenter) {
    fun handleAgreementFailure(error: Throwable) = presenter.onAgreementError(error)
}
