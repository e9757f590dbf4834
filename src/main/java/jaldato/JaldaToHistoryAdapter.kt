/*
 * Shows RenviLorItem history entries in a RecyclerView. setItems swaps the list reference, and
 * getItemCount reports its size, or 0 while it is null. onCreateViewHolder inflates one row per
 * holder. onBindViewHolder passes the position to HistoryItemViewHolder.bind, which reads the
 * shared items list, fills the row's views from the item and then wires the row's click through
 * dispatchItemClick. setItems calls no notify method itself.
 */
package jaldato

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.format.LocaleUtils
import app.format.NumberUtils
import app.language2.LanguageManager
import java.text.SimpleDateFormat
import recycler.BaseRecyclerAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating.AddressTitleType
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem

internal class JaldaToHistoryAdapter : BaseRecyclerAdapter() {
    /**
     * Null until setItems runs. bind dereferences it with !!, so it must be set before any row is
     * bound.
     */
    private var items: List<RenviLorItem>? = null

    override fun getItemCount(): Int {
        return if (items != null) items!!.size else 0
    }

    fun getItems(): List<RenviLorItem>? {
        return items
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as HistoryItemViewHolder).bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the RecyclerView attaches the row itself; parent only
        // supplies layout params.
        val view = inflater.inflate(R.layout.list_item_history_spec_transport, parent, false)
        return HistoryItemViewHolder(view)
    }

    fun setItems(items: List<RenviLorItem>?) {
        this.items = items
    }

    /**
     * An inner class, so that bind can read the adapter's items and call dispatchItemClick. The
     * views are looked up once per holder and reused on every rebind.
     */
    internal inner class HistoryItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rootView: ViewGroup = itemView.findViewById(R.id.root_view)
        private val idHeader: TextView = itemView.findViewById(R.id.id_header)
        private val dateTimeHeader: TextView = itemView.findViewById(R.id.date_time_header)
        private val workName: TextView = itemView.findViewById(R.id.work_name)
        private val workAddressTitle: TextView = itemView.findViewById(R.id.work_address_title)
        private val workAddressSubTitle: TextView = itemView.findViewById(R.id.work_address_sub_title)
        private val workTime: TextView = itemView.findViewById(R.id.work_time)
        private val workDuration: TextView = itemView.findViewById(R.id.work_duration)

        /**
         * When the item has no address, both address views are cleared.
         */
        private fun bindAddress(item: RenviLorItem) {
            val address = item.address
            if (address != null) {
                workAddressTitle.text = address.getAddressTitle(AddressTitleType.DEPARTURE, ", ")
                workAddressSubTitle.text = address.addressSubtitle
            } else {
                workAddressTitle.text = ""
                workAddressSubTitle.text = ""
            }
        }

        private fun bindId(item: RenviLorItem) {
            val context = TaxophoneApplication.instance()
            val pattern = context.resources.getString(R.string.special_transport_state_view_header_id)
            // Either the raw id string fills the pattern, or the id is first passed through
            // NumberUtils.formatNumber.
            val textHeader: String = if (LocaleUtils.shouldShowPlainId()) {
                String.format(pattern, item.id.toString())
            } else {
                String.format(pattern, NumberUtils.formatNumber(item.id.toString()))
            }
            idHeader.text = textHeader
        }

        private fun bindDuration(item: RenviLorItem) {
            val context = TaxophoneApplication.instance()
            val pattern = context.resources.getString(R.string.special_transport_state_duration)
            // duration goes into the pattern unchanged, so its type must match the format
            // specifier in the string resource.
            val text = String.format(pattern, item.duration)
            workDuration.text = text
        }

        private fun bindEndTime(item: RenviLorItem) {
            val context = TaxophoneApplication.instance()
            val endTime = item.endTime
            // With no endTime, the header keeps whatever text the recycled view showed before.
            if (endTime != null) {
                val locale = LanguageManager.getInstance().currentLocale
                // Formatters are built on each bind with the current app locale, so a language
                // change appears on the next bind.
                val formatDate = SimpleDateFormat("dd.MM.yyyy", locale)
                val formatTime = SimpleDateFormat("HH:mm", locale)
                val textPattern = context.resources.getString(R.string.special_transport_history_view_header)
                // The history header pattern receives the date first, then the time, both taken
                // from endTime.
                dateTimeHeader.text = String.format(textPattern, formatDate.format(endTime.time), formatTime.format(endTime.time))
            }
        }

        private fun bindWorkName(item: RenviLorItem) {
            val orderBundleType = item.orderBundleType
            // A null orderBundleType leaves the previous row's name in a recycled view.
            if (orderBundleType != null) {
                workName.text = orderBundleType.name
            }
        }

        private fun bindStartTime(item: RenviLorItem) {
            val context = TaxophoneApplication.instance()
            val startTime = item.startTime
            if (startTime != null) {
                val locale = LanguageManager.getInstance().currentLocale
                val formatDate = SimpleDateFormat("dd.MM.yyyy", locale)
                val formatTime = SimpleDateFormat("HH:mm", locale)
                // Unlike the end time, which fills dateTimeHeader, the start time uses the state
                // header resource and fills workTime.
                val textPattern = context.resources.getString(R.string.special_transport_state_view_header)
                workTime.text = String.format(textPattern, formatDate.format(startTime.time), formatTime.format(startTime.time))
            }
        }

        /**
         * Most bind steps skip their view when the item field is null; bindId, bindDuration and
         * bindAddress always write.
         */
        fun bind(position: Int) {
            // An empty list or an out-of-range position skips all field binding. For example, with
            // 3 items, position 3 fails the size check.
            if (!items!!.isEmpty() && position >= 0 && position < items!!.size) {
                val item = items!![position]

                bindId(item)
                bindEndTime(item)
                bindWorkName(item)
                bindAddress(item)
                bindStartTime(item)
                bindDuration(item)
            }

            // Runs even when binding was skipped, so the root view is always wired to the click
            // for this position.
            dispatchItemClick(rootView, position)
        }
    }
}
