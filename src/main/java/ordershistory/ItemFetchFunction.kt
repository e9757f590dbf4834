/*
 * Requests order state by the given string from the shared order provider.
 */
package ordershistory

import app.order.OrderProvider

object ItemFetchFunction {
    fun fetchItem(orderString: String) =
        OrderProvider.getInstance().fetchOrderStateByGuid(orderString)
}
