/*
 * Passes a loaded bitmap, possibly null, to the presenter's agreement callback.
 */
package ordershistory

import android.graphics.Bitmap

class AgreementSuccessHandler(private val presenter: OrdersHistoryPresenter) {
    fun handleAgreementSuccess(bitmap: Bitmap?) = presenter.onAgreementLoaded(bitmap)
}
