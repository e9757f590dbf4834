/*
 * Shows a balance history in a RecyclerView as one flat list of date headers, operation rows and
 * dividers, where each item's viewType picks its layout. getItemViewType hands the ViewType
 * ordinal to onCreateViewHolder, which inflates the matching layout, and ItemViewHolder.bind then
 * fills header or content rows from the same items list. The header callbacks inherited from
 * BaseRecyclerAdapter (isHeader, getHeaderPositionFor, bindHeaderView) find and draw the nearest
 * header at or above a position, mirroring its alignment for right-to-left locales. The date and
 * time formats built in init are shared by the holders and the header binding, and both paths turn
 * server dates into local time through getDate.
 */
package ru.zenrenix.taxophone.ui.balance_detail.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.format.LocaleUtils
import app.order.OrderProvider
import app.orders2.PaymentController
import app.ui.account_history.UiAccountHistoryItem
import app.language2.LanguageManager
import app.logging.Logger2
import range.MathUtils
import recycler.BaseRecyclerAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.ItemSelectionView
import ordertime.TimeProvider
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import javax.inject.Inject

class BalanceDetailAdapter : BaseRecyclerAdapter(), ItemSelectionView.ItemSelectionListener {

    companion object

    /**
     * The ordinal is the integer view type RecyclerView passes back to onCreateViewHolder, where
     * any value other than HEADER or DIVIDER gets the content layout.
     */
    @Keep
    enum class ViewType {
        HEADER,
        CONTENT,
        DIVIDER
    }

    /**
     * Read directly by getItemCount, getItemViewType and binding; assigning a new list does not
     * itself call any notify method.
     */
    var items: List<UiAccountHistoryItem> = ArrayList()

    /**
     * Nullable, but both formats are set in init before any binding can run.
     */
    private var dateFormat: SimpleDateFormat? = null
    private var timeFormat: SimpleDateFormat? = null

    @Inject
    lateinit var localeProvider: LanguageManager

    @Inject
    lateinit var loggingProvider: Logger2

    @Inject
    lateinit var context: Context

    @Inject
    lateinit var paymentProvider: PaymentController

    init {
        // Fills the lateinit fields, which must be set before the first bind reads localeProvider,
        // loggingProvider, context or paymentProvider.
        TaxophoneApplication.instance.appComponent.injectBalanceDetailAdapter(this)
        // Left-to-right locales show dates like 05.03.2024, and right-to-left ones show
        // 05/03/2024.
        dateFormat = SimpleDateFormat(
                if (LocaleUtils.isLeftToRight()) "dd.MM.yyyy" else "dd/MM/yyyy",
                LanguageManager.getInstance().getSystemLocale()
        )
        timeFormat = SimpleDateFormat("HH:mm", LanguageManager.getInstance().getSystemLocale())
    }


    override fun getItemViewType(position: Int): Int {
        // Indexes the list without a bounds check, so position must be within items.
        return items[position].viewType.ordinal
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // region HEADERS

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates ItemViewHolder.
        bindHolder(holder as ItemViewHolder, position)
    }

    override fun getHeaderLayoutId(position: Int): Int {
        return R.layout.balance_list_item_header
    }

    override fun isHeader(position: Int): Boolean {
        // Out-of-range positions count as non-headers, which lets getHeaderPositionFor step below
        // the list start without indexing past the bounds.
        return if (position in items.indices) {
            return (items[position].viewType == ViewType.HEADER)
        } else {
            false
        }
    }

    override fun bindHeaderView(view: View?, position: Int) {
        // Indexes without a check, and getHeaderPositionFor can return 0 even when item 0 is not a
        // header, so an empty list would throw here.
        val item = items[position]
        val headerView = view!!.findViewById<TextView>(R.id.balance_list_item_header_value)
        val date = getDate(item)
        val set = ConstraintSet()
        val rootView = view as ConstraintLayout
        set.clone((rootView))
        // The current constraints are cloned, one side is cleared and the other is pinned to the
        // root with medium_margin, so a recycled header view drops the side it was pinned to on an
        // earlier bind.
        if (LocaleUtils.isLeftToRight()) {
            set.clear(R.id.balance_list_item_header_value, ConstraintSet.END)

            set.connect(R.id.balance_list_item_header_value,
                    ConstraintSet.START,
                    R.id.balance_list_item_header_root,
                    ConstraintSet.START,
                    context.resources.getDimension(R.dimen.medium_margin).toInt()
            )
        } else {
            set.clear(R.id.balance_list_item_header_value, ConstraintSet.START)

            set.connect(R.id.balance_list_item_header_value,
                    ConstraintSet.END,
                    R.id.balance_list_item_header_root,
                    ConstraintSet.END,
                    context.resources.getDimension(R.dimen.medium_margin).toInt()
            )
        }
        set.applyTo((rootView))
        rootView.requestLayout()
        // If formatting throws, the exception is logged and the text keeps its old value.
        try {
            headerView.text = dateFormat!!.format(date)
            if (!headerView.isVisible) {
                headerView.visibility = View.VISIBLE
            }
        } catch (iae: IllegalArgumentException) {
            loggingProvider.logException(iae)
        }
    }

    /**
     * Walks upward until isHeader is true; for [HEADER, CONTENT, CONTENT, HEADER, CONTENT], pos 2
     * goes to 1 then 0 and returns 0, and pos 4 returns 3. With no header above, the walk reaches
     * -1 and returns 0.
     */
    override fun getHeaderPositionFor(pos: Int): Int {
        //Ищем ближайший заголовок на этой позиции или выше
        var headerPos = pos
        while (!isHeader(headerPos)) {
            headerPos--
            if (headerPos < 0) {
                headerPos = 0
                break
            }
        }
        return headerPos
    }

    /**
     * Server time is converted with the departure timezone of the uncreated order from
     * OrderProvider; a missing date falls back to the current time.
     */
    private fun getDate(item: UiAccountHistoryItem) : Date {
        val timezone = OrderProvider.getInstance().uncreatedOrder.departureTimezone
        return if (item.date != null) {
            TimeProvider.getInstance().convertServerTime(item.date!!.timeInMillis, timezone).time
        } else {
            Calendar.getInstance().time
        }
    }

    // endregion HEADERS

    //region VIEW HOLDERS

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // Compares against ordinals, matching the value getItemViewType returns.
        val view = when (viewType) {
            ViewType.HEADER.ordinal -> LayoutInflater.from(parent.context).inflate(R.layout.balance_list_item_header, parent, false)
            ViewType.DIVIDER.ordinal -> LayoutInflater.from(parent.context).inflate(R.layout.balance_list_item_divider, parent, false)
            else -> LayoutInflater.from(parent.context).inflate(R.layout.balance_list_item_content, parent, false)
        }
        return ItemViewHolder(view)
    }

    //endregion VIEW HOLDERS

    fun bindHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(position)
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Each layout holds only some of these ids, so the views missing from it are null and the
         * binders use safe calls.
         */
        private val headerValueView = itemView.findViewById<TextView>(R.id.balance_list_item_header_value)
        private val iconView = itemView.findViewById<ImageView>(R.id.balance_list_item_content_icon)
        private val titleView = itemView.findViewById<TextView>(R.id.balance_list_item_content_title)
        private val timeView = itemView.findViewById<TextView>(R.id.balance_list_item_content_time)
        private val valueView = itemView.findViewById<TextView>(R.id.balance_list_item_content_value)

        /**
         * REFERRAL and REFERRER share one icon, and the else branch sends any other kind to the
         * generic icon; every icon gets the same tint.
         */
        private fun bindIcon(item: UiAccountHistoryItem) {
            val icon = when (item.operationKind) {
                AccountHistoryItem.OperationKind.CANCEL_ORDER_PENALTY -> R.drawable.ic_cancel_order_penalty
                AccountHistoryItem.OperationKind.ORDER_EXTRA_OPERATIONS -> R.drawable.ic_order_extra_operations
                AccountHistoryItem.OperationKind.ORDER_PAYMENT -> R.drawable.ic_order_payment
                AccountHistoryItem.OperationKind.REPLENISH_BALANCE -> R.drawable.ic_add_balance
                AccountHistoryItem.OperationKind.REFERRAL -> R.drawable.ic_referrer
                AccountHistoryItem.OperationKind.REFERRER -> R.drawable.ic_referrer
                AccountHistoryItem.OperationKind.PROMO_CODE -> R.drawable.ic_promo_code
                AccountHistoryItem.OperationKind.OTHER -> R.drawable.ic_other
                else -> R.drawable.ic_other
            }
            iconView?.setImageDrawable(BitmapUtils.getTintedDrawable(icon, R.color.order_history_header_text_color))
        }

        /**
         * Passes epoch milliseconds, which DateFormat accepts as a Number; a null date clears the
         * text so a recycled holder shows no stale header.
         */
        private fun bindHeader(item: UiAccountHistoryItem) {
            if (item.date != null) {
                val date = getDate(item)
                try {
                    headerValueView?.text = dateFormat?.format(date.time)
                } catch (iae: IllegalArgumentException) {
                    loggingProvider.logException(iae)
                }
            } else {
                headerValueView?.text = null
            }
        }

        private fun bindContent(item: UiAccountHistoryItem) {
            titleView?.text = item.title
            if (item.date != null) {
                val date = getDate(item)
                // When the date is missing the time text is cleared, so a recycled holder
                // does not show the time of an earlier item.
                timeView?.text = timeFormat?.format(date)
            } else {
                timeView?.text = null
            }
            // Only EXPENSE gets a minus sign; every other operation type, including null, is shown
            // as income.
            val sign = if (item.operationType == AccountHistoryItem.OperationType.EXPENSE) {
                "-"
            } else {
                "+"
            }
            // The string from getGatewayKey is the format pattern for the amount, filled with one
            // Double; a sum that fails to parse shows as 0.0. With a pattern of %.2f, an expense
            // of 150 would read -150.00.
            val template = paymentProvider.getGatewayKey()
            val sum = MathUtils.toDoubleOrDefault(item.sum, 0.0)
            valueView?.text = sign + String.format(localeProvider.getSystemLocale(), template, sum)

            // Expense amounts use the history text color and all other amounts use the check mark
            // color, matching the sign chosen above.
            val color = if (item.operationType == AccountHistoryItem.OperationType.EXPENSE) {
                R.color.order_history_text_color
            } else {
                R.color.check_mark_color
            }
            valueView?.setTextColor(ContextCompat.getColor(context, color))
        }

        /**
         * Positions outside the list and DIVIDER rows are left unbound, and only CONTENT rows get
         * an icon.
         */
        fun bind(position: Int) {
            if (position in items.indices) {
                val item = items[position]
                if (item.viewType == ViewType.HEADER) {
                    bindHeader(item)
                } else if (item.viewType == ViewType.CONTENT) {
                    bindContent(item)
                    bindIcon(item)
                }
            }
        }

    }

}
