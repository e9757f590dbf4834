/*
 * Shows order history entries in a RecyclerView, each as a full-width OrdersHistoryAddressView in
 * list display mode. onCreateViewHolder builds the view in code. onBindViewHolder casts the holder
 * and goes through bindHolder, which checks the position before the holder fills the view and
 * registers the row with the base adapter's dispatchItemClick. The item list is held by reference
 * and may be null, which getItemCount reports as zero items.
 */
package app.history

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import recycler.BaseRecyclerAdapter

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView

class OrdersHistoryAdapter : BaseRecyclerAdapter() {
    private var items: List<OrdersHistoryItem>? = null

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrdersHistoryViewHolder {
        val ordersHistoryAddressView = OrdersHistoryAddressView(parent.context)

        // Width fills the RecyclerView and height follows the content, because a view built in
        // code has no layout params of its own.
        val layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        ordersHistoryAddressView.layoutParams = layoutParams

        return OrdersHistoryViewHolder(ordersHistoryAddressView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as OrdersHistoryViewHolder, position)
    }

    fun bindHolder(holder: OrdersHistoryViewHolder, position: Int) {
        // Positions outside the list are skipped instead of throwing.
        if (position >= 0 && position < items!!.size) {
            holder.bind(items!![position], position)
        }
    }

    fun setItems(items: List<OrdersHistoryItem>?) {
        this.items = items
    }

    inner class OrdersHistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val addressView = itemView as OrdersHistoryAddressView

        fun bind(item: OrdersHistoryItem?, position: Int) {
            if (item != null) {
                addressView.run {
                    setOrdersHistoryItem(item)
                    setDisplayType(OrdersHistoryAddressView.DisplayType.LIST)
                    updateView()
                }

                dispatchItemClick(addressView, position)
            }
        }
    }
}
