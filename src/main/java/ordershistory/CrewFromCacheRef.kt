package ordershistory

import io.reactivex.Single

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse

class CrewFromCacheRef(private val presenter: OrdersHistoryPresenter) {
    /**
     * The response must not be null: a null one throws before the presenter is reached.
     */
    fun loadCrewFromCache(response: OrderForStateResponse?): Single<*> = presenter.loadResponseCrew(response!!)
}
