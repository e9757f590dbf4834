/*
 * Passes loaded crew info, which may be null, on to the presenter's crew-loaded callback.
 */
package ordershistory

import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo

class HistoryDetailSuccessHandler(private val presenter: OrdersHistoryPresenter) {
    fun handleHistoryDetailSuccess(info: CrewInfo?) = presenter.onCrewLoaded(info)
}
