/*
 * Decides for a RecyclerView DiffUtil pass which rows of an old and a new account history list
 * stand for the same operation. Both lists are typed as Any? but each element is cast to
 * UiAccountHistoryItem, so any other element throws ClassCastException. Since areContentsTheSame
 * reuses the identity check, DiffUtil treats every matched pair as unchanged.
 */
package app.history.adapter

import androidx.recyclerview.widget.DiffUtil
import app.ui.account_history.UiAccountHistoryItem

class OperationDiffCallback(private val oldList: List<Any?>, private val newList: List<Any?>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition] as UiAccountHistoryItem
        val newItem = newList[newItemPosition] as UiAccountHistoryItem
        // Identity applies only when both ids are positive, or both are -1, or both are -2; a
        // mixed pair such as 5 and -1 falls through to false.
        if (oldItem.operationId > 0 && newItem.operationId > 0) {
            return oldItem.operationId == newItem.operationId
        } else if ((oldItem.operationId == -1 && newItem.operationId == -1) || (oldItem.operationId == -2 && newItem.operationId == -2)) {
            // Items with the special ids -1 and -2 are matched by their time.
            val oldTime = oldItem.timeMillis
            val newTime = newItem.timeMillis
            try {
                // timeMillis is turned into text and parsed back, so a value whose text is not a
                // plain long, such as "12.5", throws NumberFormatException and the pair is treated
                // as different.
                val oldTimeVal = java.lang.Long.parseLong(oldTime.toString())
                val newTimeVal = java.lang.Long.parseLong(newTime.toString())
                return oldTimeVal == newTimeVal
            } catch (e: NumberFormatException) {
                // ignore
                return false
            }

        }
        return false
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return areItemsTheSame(oldItemPosition, newItemPosition)
    }
}
