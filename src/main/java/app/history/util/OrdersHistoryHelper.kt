package app.history.util

import android.content.Context
import android.text.TextUtils
import app.format.DateUtils2
import app.format.PhoneUtils
import app.order.OrderProvider
import app.transport.special.JaldaToService
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryFormatter
import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryMapper
import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryPreferences
import java.util.Calendar
import java.util.Date
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import startup.InitialDataLoader
import ordertime.TimeProvider

class OrdersHistoryHelper {

    /**
     * Checks if the order can be rated.
     *
     * @param item history item to check.
     * @return true if the order can be rated, false otherwise.
     */
    fun canBeRated(item: OrdersHistoryItem?, hasSelectedFeedbackRequirement: Boolean): Boolean {
        if (item == null) {
            return false
        }

        val canBeRated: Boolean

        // Already rated check.
        if (item.feedback != null) {
            canBeRated = false
        } else if (!item.isFinished) { // Order not finished check.
            canBeRated = false
        } else if (item.isFamilyOwnerOrder) { // It must be hidden for owner of family orders.
            canBeRated = false
        } else if (TextUtils.isEmpty(item.finishTimeIso) || hasSelectedFeedbackRequirement) { // Can not rate - no finish time or a feedback requirement is selected.
            canBeRated = false
        } else {
            // Orders can be rated only within "ratingLimit" minutes after finishing; 0 means no limit.
            val ratingTimeLimit = OrderProvider.getInstance().ratingLimit
            // A limit of zero returns early, so the finish time is never parsed.
            if (ratingTimeLimit == 0) {
                return true
            }

            // Example: finished at 12:00 with a limit of 30 means rating is allowed strictly
            // before 12:30 in server-adjusted current time. At exactly 12:30 it is refused.
            val finishCal = DateUtils2.calendarFromIso8601(item.finishTimeIso)
            finishCal.add(Calendar.MINUTE, ratingTimeLimit)
            val finishTime = finishCal.timeInMillis

            val cal = Calendar.getInstance()
            // The device clock is shifted by TimeProvider so it is compared on the same time base
            // as finishTimeIso.
            cal.time = TimeProvider.getInstance().toCurrentTime(Date())
            canBeRated = if (finishTime > cal.timeInMillis) {
                // The order can be rated.
                true
            } else {
                // The order cannot be rated.
                false
            }
        }

        return canBeRated
    }

    /**
     * Returns index of the order in supplied list.
     *
     * @param order     order to search.
     * @param historyList    list of orders to search.
     * @return index of the order or -1 if the order is not found.
     */
    fun indexOfOrder(order: OrdersHistoryItem?, historyList: List<OrdersHistoryItem>?): Int {
        if (order == null) {
            return -1
        }

        var result = -1
        if (historyList != null) {
            val size = historyList.size
            for (i in 0 until size) {
                if (historyList[i].orderId == order.orderId) {
                    result = i
                    break
                }
            }
        }

        return result
    }

    fun getOrderSummary(order: OrdersHistoryItem?): String? {
        var summary: String? = null
        if (order != null) {
            val appSession = OrdersHistoryFormatter()
            val time = appSession.formatDateTime(
                    TimeProvider.getInstance().toLocalTime(appSession.parseDate(order.createTime)))

            val isDetailsEnabled = OrdersHistoryPreferences().isOrderIdShown()
            // With details on, the summary is null unless both the description and the time exist.
            // It is never the time alone in that case.
            if (isDetailsEnabled) {
                val orderDescription = appSession.formatHistoryOrderNumber(order)
                summary = if (time != null && orderDescription != null) {
                    "$orderDescription, $time"
                } else {
                    null
                }
            } else {
                summary = time
            }
        }

        return summary
    }

    fun hasSelectedFeedbackRequirement(orderProvider: OrderProvider): Boolean {
        var result = false

        val requirements = orderProvider.getFinishAnswersAttrs(true)
        if (requirements != null && !requirements.isEmpty()) {
            for (requirement in requirements.filterIsInstance<Requirement>()) {
                if (requirement.isSelectedFeedback) {
                    result = true
                    break
                }
            }
        }

        return result
    }

    fun callPhone(context: Context, phone: String) {
        if (phone.isNotEmpty()) {
            PhoneUtils.dial(context, phone)
        }
    }

    /**
     * This has a side effect: finding an active order also ends the InitialDataLoader session, not
     * just reports it.
     */
    fun hasActiveOrder(): Boolean {
        var hasActiveOrder = false
        val createdOrders = CreatedOrders.getInstance()
        if (createdOrders.active != null) {
            hasActiveOrder = true

            InitialDataLoader.getInstance().endSession()
        }
        return hasActiveOrder
    }

    /* Loads the data of the selected history item into the history provider. */
    fun handleHistoryItem(selectedHistoryItem: OrdersHistoryItem, isFinishedOrder: Boolean,
                          historyProvider: OrdersHistoryMapper, jaldaToProvider: JaldaToService) {

        // Destinations are switched off before the item is loaded. Finish info is loaded only for
        // finished orders.
        jaldaToProvider.setDestinationsEnabled(false)

        historyProvider.fillAddressesFromHistory(selectedHistoryItem, isFinishedOrder)
        historyProvider.restoreDepartureDetails(selectedHistoryItem)
        historyProvider.restoreCrewType(selectedHistoryItem)
        historyProvider.restoreRequirements(selectedHistoryItem)
        historyProvider.restoreClientInfo(selectedHistoryItem)
        historyProvider.applyPaymentOptions(selectedHistoryItem)
        if (isFinishedOrder) {
            historyProvider.applyBonusOptions(selectedHistoryItem)
        }
    }
}
