package app.history.adapter

import app.ui.account_history.UiAccountHistoryItem
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem
import java.util.Comparator

/**
 * Orders history items newest first by createTime in "yyyyMMddHHmmss" form. Items whose time is
 * null, empty or unparseable sort after all items with a valid time and compare equal among
 * themselves, so sorting keeps their relative order.
 */
class AccountHistoryComparator : Comparator<AccountHistoryItem> {

    override fun compare(o1: AccountHistoryItem?, o2: AccountHistoryItem?): Int {
        val result = 0

        // Both arguments must be non-null; a null item throws here.
        val createTime1 = o1!!.createTime
        val createTime2 = o2!!.createTime
        val dp = UiAccountHistoryItem.dateParser
        val date1 = if (createTime1 != null && createTime1.isNotEmpty()) dp.parseDate("yyyyMMddHHmmss", createTime1) else null
        val date2 = if (createTime2 != null && createTime2.isNotEmpty()) dp.parseDate("yyyyMMddHHmmss", createTime2) else null
        if (date1 != null && date2 != null) {
            // descending order
            return date2.compareTo(date1)
        }
        if (date1 != null) return -1
        if (date2 != null) return 1
        return result
    }
}
