/*
 * Wraps an AccountHistoryItem for the balance detail list, copying its fields through the
 * superclass constructor and adding a row type and an optional date. Header and divider rows
 * overwrite operationId with fixed negative values and take timeMillis from the date. Other rows
 * keep their original id and have timeMillis 0. title maps the operation kind to a localized
 * string each time it is read. The companion parses date strings into Calendar values, returning
 * null on empty or unparsable input.
 */
package app.ui.account_history

import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryPreferences
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class UiAccountHistoryItem(
        item: AccountHistoryItem,
        val viewType: BalanceDetailAdapter.ViewType,
        val date: Calendar?
) : AccountHistoryItem(
        item.operationId,
        item.createTime,
        item.sum,
        item.operationType,
        item.orderId,
        item.cancelledOperId,
        item.cancelledByOperId,
        item.operationKind
) {

    /**
     * Epoch milliseconds of date for header and divider rows; 0 when date is null and for every
     * other row type.
     */
    val timeMillis: Long

    val title: String
        get() {
            val context = TaxophoneApplication.getApp()
            return when (operationKind) {
                OperationKind.ORDER_PAYMENT, OperationKind.ORDER_EXTRA_OPERATIONS -> {
                    // When order ids are shown, orderId fills the format's placeholder; otherwise
                    // a fixed string without the id is used. The preference is read on every
                    // access of title.
                    if (OrdersHistoryPreferences().isOrderIdShown()) String.format(context.getString(R.string.kind_order_payment), orderId) else context.getString(R.string.kind_order_payment_on_number)
                }
                OperationKind.REFERRAL, OperationKind.REFERRER -> context.getString(R.string.kind_order_referral)
                OperationKind.PROMO_CODE -> context.getString(R.string.kind_order_promo_code)
                OperationKind.CANCEL_ORDER_PENALTY -> context.getString(R.string.kind_order_cancel_order_penalty)
                OperationKind.REPLENISH_BALANCE -> context.getString(R.string.kind_order_replenish_balance)
                else -> context.getString(R.string.kind_order_replenish_other)
            }
        }

    init {
        // Header and divider rows get their own negative operation ids
        when (viewType) {
            BalanceDetailAdapter.ViewType.HEADER -> {
                operationId = -1
                // Example: a date set to 1000 ms after the epoch gives timeMillis 1000; a null
                // date gives 0.
                timeMillis = date?.time?.time ?: 0
            }
            BalanceDetailAdapter.ViewType.DIVIDER -> {
                operationId = -2
                timeMillis = date?.time?.time ?: 0
            }
            else -> {
                // Same value the superclass already received, so ordinary rows keep their real id.
                operationId = item.operationId
                timeMillis = 0
            }
        }
    }

    override fun toString(): String {
        // Prints only the id and row type, not the inherited amounts or times.
        return "UiAccountHistoryItem(operationId=$operationId, viewType=$viewType)"
    }

    /**
     * Named companion, so parseDate is called as UiAccountHistoryItem.parseDate or through
     * dateParser.
     */
    companion object dateParser {

        fun parseDate(format: String, dateString: String?): Calendar? {
            try {
                if (dateString != null && !dateString.isEmpty()) {
                    // Locale.US keeps month and day names parsing the same whatever the device
                    // locale is.
                    val sdf = SimpleDateFormat(format, Locale.US)
                    // A ParseException here is caught below, its stack trace printed and null
                    // returned.
                    val date = sdf.parse(dateString)

                    if (date != null) {
                        // The Calendar uses the default time zone and holds the parsed instant.
                        val calendar = Calendar.getInstance()
                        calendar.time = date

                        return calendar
                    }
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return null
        }
    }
}
