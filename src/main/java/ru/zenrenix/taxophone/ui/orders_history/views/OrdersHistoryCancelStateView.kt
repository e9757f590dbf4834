/*
 * Shows whether a past order was cancelled and, if a reason is known, what the reason was. The
 * caller sets historyItem and then calls updateView, which toggles the title, the reason and the
 * bottom divider from the item's aborted flag, its details and its assigned crew.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import base.BaseView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem

class OrdersHistoryCancelStateView(context: Context, attrs: AttributeSet?) : BaseView(context, attrs) {

    /**
     * If this is null, updateView hides the whole view.
     */
    var historyItem: OrdersHistoryItem? = null

    lateinit  var orderCancelTitleTextView: TextView
    lateinit  var orderCancelReasonTextView: TextView
    lateinit  var bottomDivider: View

    init {
        initViews()
    }

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_cancel_state_view, this, true)
        findViews()
    }

    private fun findViews() {
        orderCancelTitleTextView = findViewById(R.id.order_history_cancel_title)
        orderCancelReasonTextView = findViewById(R.id.order_history_cancel_reason)
        bottomDivider = findViewById(R.id.order_history_cancel_bottom_divider)
    }

    /**
     * Only the null-item case changes the view's own visibility. For an order that was not
     * aborted, the title and the reason are hidden, but the divider is left as it was.
     */
    public override fun updateView() {
        historyItem?.let { historyItem ->
            if (historyItem.isAborted) {
                orderCancelTitleTextView.setText(R.string.finish_order_cancelled_warning_title)
                // Without details the reason is treated as absent, so the reason line is hidden.
                val abortReason = if (historyItem.historyItemDetails != null) {historyItem.historyItemDetails.abortReason} else {null}
                if (!TextUtils.isEmpty(abortReason)) {
                    val abortReasonTemplate = context.getString(R.string.order_history_item_canceled_reason)
                    // The reason is put into the string resource template with String.format.
                    val abortReasonText = String.format(abortReasonTemplate, abortReason)
                    orderCancelReasonTextView.text = abortReasonText
                    orderCancelReasonTextView.visibility = VISIBLE
                } else {
                    orderCancelReasonTextView.text = null
                    orderCancelReasonTextView.visibility = GONE
                }
                orderCancelTitleTextView.visibility = VISIBLE
                // The divider is shown only when a crew was assigned.
                if (historyItem.assignedCrew != null) {
                    bottomDivider.visibility = VISIBLE
                } else {
                    bottomDivider.visibility = GONE
                }
            } else {
                orderCancelTitleTextView.visibility = GONE
                orderCancelReasonTextView.visibility = GONE
            }
        } ?: run {
            visibility = GONE
        }
    }
}
