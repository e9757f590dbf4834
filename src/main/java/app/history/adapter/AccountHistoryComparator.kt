package app.history.adapter

import app.ui.account_history.UiAccountHistoryItem
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem
import java.util.Comparator

/**
 * Orders history items newest first by createTime in "yyyyMMddHHmmss" form. Any item whose time is
 * null, empty or unparseable compares equal to everything, so sorting keeps such items where they
 * fall.
 */
class AccountHistoryComparator : Comparator<AccountHistoryItem> {

    override fun compare(o1: AccountHistoryItem?, o2: AccountHistoryItem?): Int {
        val result = 0

        // Both arguments must be non-null; a null item throws here.
        val createTime1 = o1!!.createTime
        if (createTime1 != null && createTime1.isNotEmpty()) {
            val createTime2 = o2!!.createTime
            if (createTime2 != null && createTime2.isNotEmpty()) {
                val dp = UiAccountHistoryItem.dateParser
                val date1 = dp.parseDate("yyyyMMddHHmmss", o1.createTime)
                val date2 = dp.parseDate("yyyyMMddHHmmss", o2.createTime)
                if (date1 != null && date2 != null) {
                    // descending order
                    return date2.compareTo(date1)
                }
            }
        }
        return result
    }
}
