package ordershistory

import io.reactivex.Single

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse

class CrewFromCacheRef(private val presenter: OrdersHistoryPresenter) {
    /**
     * The response may be null; it is handed to the presenter unchanged, including null.
     */
    fun loadCrewFromCache(response: OrderForStateResponse?): Single<*> = presenter.getCrewFromCache(response)
}
