/*
 * Fetches the geo stream from the shared order provider instance.
 */
package ordershistory

import app.order.OrderProvider

object DefaultFetchFunction {
    fun fetchDefault(flag: Boolean) = OrderProvider.getInstance().getGeoStream()
}
