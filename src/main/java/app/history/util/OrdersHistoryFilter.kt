/*
 * Narrows a full order history to one order type and one end state, keeping the input order and
 * leaving the input list unchanged.
 */
package app.history.util

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem

class OrdersHistoryFilter {

    // orderType: 0 - all orders, 1 - normal orders, 2 - family orders.
    fun filterHistory(orderType: Int, stateFilterIsFinished: Boolean, fullHistory: ArrayList<OrdersHistoryItem>): ArrayList<OrdersHistoryItem> {

        val filteredList = ArrayList<OrdersHistoryItem>()

        // An orderType other than 0, 1 or 2 matches no branch, so the result is empty.
        when (orderType) {
            0 -> for (order in fullHistory) {
                // A true filter keeps finished orders and a false one keeps aborted orders. An
                // order that is neither is never kept.
                if (stateFilterIsFinished && order.isFinished || !stateFilterIsFinished && order.isAborted) {
                    filteredList.add(order)
                }
            }
            1 -> for (order in fullHistory) {
                if (order.isNormalOrder &&
                        (stateFilterIsFinished && order.isFinished || !stateFilterIsFinished && order.isAborted)) {
                    filteredList.add(order)
                }
            }
            // Family mode keeps orders where the user is either the owner or a member.
            2 -> for (order in fullHistory) {
                if ((order.isFamilyOwnerOrder || order.isFamilyMemberOrder) &&
                        (stateFilterIsFinished && order.isFinished ||
                                !stateFilterIsFinished && order.isAborted)) {
                    filteredList.add(order)
                }
            }
        }

        return filteredList
    }
}
