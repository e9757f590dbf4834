/*
 * Shows the tip amount of an order-history item, or hides itself when there is none. updateView
 * looks through the item's requirements for the one whose id equals tipsRequirement's
 * requirementId. It shows the label and value only when that requirement has a positive number
 * value.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.orders2.PaymentController
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import base.BaseView

class OrdersHistoryTipsView constructor(context: Context, attrs: AttributeSet?) : BaseView(context, attrs) {

    lateinit var tipsLabel: TextView
    lateinit var tipsValue: TextView

    /**
     * Read by updateView. A null item, or one without tipsRequirement, hides the view.
     */
    var historyItem: OrdersHistoryItem? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.orders_history_tips_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        tipsLabel = findViewById(R.id.tips_header)
        tipsValue = findViewById(R.id.tips_value)
    }

    public override fun updateView() {
        val tipsRequirement = historyItem?.tipsRequirement
        if (tipsRequirement != null) {
            historyItem!!.requirements?.let { list ->
                if (list.isNotEmpty()) {
                    list.forEach { originalRequirement: RequirementState ->
                        if (originalRequirement.id == tipsRequirement.requirementId) {
                            // A missing number counts as 0.0, so it hides the view just like a
                            // zero tip.
                            val tipsValue = originalRequirement.numberValue ?: 0.0
                            if (tipsValue > 0.0) {
                                // The amount is formatted with the pattern held in
                                // PaymentController's gatewayCode.
                                val pattern = PaymentController.getInstance().gatewayCode
                                this.tipsLabel.text = context.getText(R.string.order_history_detail_tips_lable)
                                this.tipsValue.text = String.format(pattern, tipsValue)
                                this.tipsLabel.visibility = View.VISIBLE
                                this.tipsValue.visibility = View.VISIBLE
                                this.visibility = View.VISIBLE
                                // forEach is inline, so this return leaves updateView itself and
                                // skips the hide below. The first matching requirement with a
                                // positive value wins.
                                return
                            }
                        }
                    }
                }
            }
            // Reached when no requirement matches, when the list is null or empty, or when every
            // match has a value of zero or less.
            this.visibility = View.GONE
        } else {
            this.visibility = View.GONE
        }
    }
}
