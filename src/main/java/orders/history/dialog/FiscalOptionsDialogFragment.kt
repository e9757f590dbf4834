/*
 * Shows a popup anchored near the bottom of the screen that lists one order-history item's fiscal
 * operations (order payment, cancellation penalty and tips) and hands the tapped one to the
 * listener. onCreateView inflates the layout and then calls bindOptions, which fills the three
 * rows in a fixed order. Each row is shown with a running number when its operation exists, and is
 * hidden together with its delimiter when it does not. Because the rows share optionCount, the
 * visible ones are numbered consecutively with no gaps. onResume sizes the window, and onStart
 * sets the slide-up animation.
 */
package orders.history.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import fragments.BaseDialogFragment
import app.format.ScreenUtils
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.FiscalOperation
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem

/**
 * Listener and history item arrive through the constructor, so a recreated dialog comes back with
 * both null and closes itself.
 */
class FiscalOptionsDialogFragment(
    private val listener: OptionListener? = null,
    private val historyItem: OrdersHistoryItem? = null,
) : BaseDialogFragment() {
    /**
     * Receives the operation of the tapped row; the dialog dismisses itself right after this call.
     */
    interface OptionListener {
        fun onOptionSelected(operation: FiscalOperation?)
    }

    companion object

    // running number shown in front of each visible option
    private var optionCount = 0

    /**
     * First operation of kind ORDER_PAYMENT, skipping null entries. Null when there is no item,
     * when the item reports no fiscal operations, or when none matches. The list is searched again
     * on each read.
     */
    private val orderPaymentOperation: FiscalOperation?
        get() {
            return historyItem?.takeIf { it.isFiscalOperationsExists }?.let { it.historyItemDetails.fiscalOperations }
                ?.firstOrNull { it?.kind == FiscalOperation.Kind.ORDER_PAYMENT }
        }

    /**
     * Same lookup as above, for CANCEL_ORDER_PENALTY.
     */
    private val penaltyOperation: FiscalOperation?
        get() {
            return historyItem?.takeIf { it.isFiscalOperationsExists }?.let { it.historyItemDetails.fiscalOperations }
                ?.firstOrNull { it?.kind == FiscalOperation.Kind.CANCEL_ORDER_PENALTY }
        }

    /**
     * Same lookup as above, for TIPS.
     */
    private val tipsOperation: FiscalOperation?
        get() {
            return historyItem?.takeIf { it.isFiscalOperationsExists }?.let { it.historyItemDetails.fiscalOperations }
                ?.firstOrNull { it?.kind == FiscalOperation.Kind.TIPS }
        }

    /**
     * One extra-large margin plus two small margins, each truncated to whole pixels on its own;
     * for example 32.5 and 8.4 give 32 + 8 * 2 = 48. Returns 0 without a context.
     */
    private fun getPopupMargin(): Int {
        val context = context ?: return 0
        return context.resources.getDimension(R.dimen.extra_large_margin)
            .toInt() + (context.resources.getDimension(R.dimen.small_margin)
            .toInt() * 2)
    }

    /**
     * With bottom gravity, y is measured up from the bottom edge, so the popup floats above it by
     * the margin; writing the attributes back applies the change.
     */
    private fun applyBottomGravity(window: Window) {
        val params = window.attributes
        window.setGravity(Gravity.BOTTOM)
        params.y = getPopupMargin()
        window.attributes = params
    }

    /**
     * Order matters: each bind that finds its operation increments optionCount before formatting,
     * so with only a penalty and tips present they read 1 and 2.
     */
    private fun bindOptions(view: View?) {
        bindOrderOption(view)
        bindPenaltyOption(view)
        bindTipsOption(view)
    }

    private fun bindOrderOption(view: View?) {
        // With no item or view, the rows keep their layout visibility and the counter stays
        // unchanged.
        if (historyItem == null || view == null) return
        val orderTextView: TextView = view.findViewById(R.id.order_history_fiscal_operations_order)
        val orderDelimiterView: View =
            view.findViewById(R.id.order_history_fiscal_operations_order_delimiter)
        val orderPaymentOperation = orderPaymentOperation
        if (orderPaymentOperation != null) {
            // Incremented before formatting, so the first visible row gets 1.
            optionCount++
            val orderLabelTemplate: String =
                getString(R.string.order_history_detail_dialog_base_option)
            // The base template takes the row number and the row label as its two arguments.
            val orderLabel: String =
                java.lang.String.format(
                    orderLabelTemplate,
                    optionCount,
                    getString(R.string.kind_order_payment_on_number),
                )
            orderTextView.text = orderLabel
            orderTextView.setOnClickListener {
                // Delivers the operation captured when the row was bound; with a null listener a
                // tap only dismisses.
                listener?.onOptionSelected(orderPaymentOperation)
                dismiss()
            }
            orderTextView.visibility = View.VISIBLE
            orderDelimiterView.visibility = View.VISIBLE
        } else {
            // Hiding the delimiter as well leaves no stray separator for the missing row.
            orderTextView.visibility = View.GONE
            orderDelimiterView.visibility = View.GONE
        }
    }

    private fun bindPenaltyOption(view: View?) {
        if (historyItem == null || view == null) return
        val penaltyTextView: TextView = view.findViewById(R.id.order_history_fiscal_operations_penalty)
        val penaltyDelimiterView: View =
            view.findViewById(R.id.order_history_fiscal_operations_penalty_delimiter)
        val penaltyOperation = penaltyOperation
        if (penaltyOperation != null) {
            optionCount++
            val penaltyTextTemplate: String =
                getString(R.string.order_history_detail_dialog_base_option)
            val penaltyText: String =
                java.lang.String.format(
                    penaltyTextTemplate,
                    optionCount,
                    getString(R.string.order_history_detail_dialog_penalty_option),
                )
            penaltyTextView.text = penaltyText
            penaltyTextView.setOnClickListener {
                listener?.onOptionSelected(penaltyOperation)
                dismiss()
            }
            penaltyTextView.visibility = View.VISIBLE
            penaltyDelimiterView.visibility = View.VISIBLE
        } else {
            penaltyTextView.visibility = View.GONE
            penaltyDelimiterView.visibility = View.GONE
        }
    }

    private fun bindTipsOption(view: View?) {
        if (historyItem == null || view == null) return
        val tipsEntryView: TextView = view.findViewById(R.id.order_history_fiscal_operations_tips)
        val tipsDelimiterView: View =
            view.findViewById(R.id.order_history_fiscal_operations_tips_delimiter)
        val tipsOperation = tipsOperation
        if (tipsOperation != null) {
            optionCount++
            val tipsTextTemplate: String =
                getString(R.string.order_history_detail_dialog_base_option)
            val tipsText: String =
                java.lang.String.format(
                    tipsTextTemplate,
                    optionCount,
                    getString(R.string.order_history_detail_tips_lable),
                )
            tipsEntryView.text = tipsText
            tipsEntryView.setOnClickListener {
                listener?.onOptionSelected(tipsOperation)
                dismiss()
            }
            tipsEntryView.visibility = View.VISIBLE
            tipsDelimiterView.visibility = View.VISIBLE
        } else {
            tipsEntryView.visibility = View.GONE
            tipsDelimiterView.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dismisses before any view exists; the bind methods also do nothing while historyItem is
        // null.
        if (historyItem == null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Without a dialog or window, nothing is inflated and no view is returned.
        val dialog: Dialog = dialog ?: return null
        val window = dialog.window ?: return null
        // Must run before the content view is set, which happens after onCreateView returns.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val rootView: View =
            inflater.inflate(
                R.layout.layout_orders_history_fiscal_options_dialog,
                container,
                false,
            )
        bindOptions(rootView)
        applyBottomGravity(window)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        val dialog: Dialog = dialog ?: return
        val window = dialog.window ?: return
        val params = window.attributes
        // Three quarters of the screen width reported by ScreenUtils, truncated; for example 1080
        // gives 810.
        params.width = (ScreenUtils.getScreenWidth() * 0.75).toInt()
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = params
        // Reapplies the transparent background after the attributes are rewritten.
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onStart() {
        super.onStart()
        val dialog: Dialog = dialog ?: return
        val window = dialog.window ?: return
        // Sets the bottom-up window animation each time the dialog starts.
        window.setWindowAnimations(R.style.PopupWindowAnimationBottomUp)
    }
}
