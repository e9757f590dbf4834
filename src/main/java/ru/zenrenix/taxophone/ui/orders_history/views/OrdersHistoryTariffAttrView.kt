/*
 * Shows the tariff line and the requirement list for one order-history item, and collapses itself
 * when neither has anything to show. The constructor inflates the layout and binds both child
 * views once. Callers then set historyItem and call updateView, which fills the crew group text,
 * rebuilds the requirement rows, and finally checks both children. Both update steps show content
 * only for finished items. For any other item they blank and hide their child, so the whole view
 * ends up GONE.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.view.view.EllipsizedTextView
import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryMapper
import base.BaseView

class OrdersHistoryTariffAttrView constructor(
    context: Context,
    attrs: AttributeSet?
) : BaseView(context, attrs) {
    lateinit var crewGroupTextView: TextView
    lateinit var requirementsListLayout: LinearLayout
    /**
     * Must be assigned before updateView runs, since both update steps read it with !! and throw
     * on null.
     */
    var historyItem: OrdersHistoryItem? = null

    init {
        inflateLayout()
    }

    /**
     * Picks the crew group label. It is hidden when the item is not finished or has no crew group.
     * A real group shows its own name. A FakeCrewType shows a name resolved from crewGroupId,
     * which is hidden again if that name is null or empty.
     */
    private fun updateCrewGroup() {
        historyItem!!.also {
            if (it.isFinished){
                it.crewGroup?.let {
                    if (it is FakeCrewType) {
                        // Fake crew groups carry no name of their own, so it is looked up by the group id
                        val id = historyItem!!.historyItemDetails.crewGroupId
                        val groupName = OrdersHistoryMapper().getCrewGroupName(id)
                        val isVisible = !TextUtils.isEmpty(groupName)
                        crewGroupTextView.visibility = if (isVisible) View.VISIBLE else View.GONE
                        crewGroupTextView.text = groupName
                    }
                    else {
                        crewGroupTextView.visibility = View.VISIBLE
                        crewGroupTextView.text = it.name
                    }
                } ?: run {
                    crewGroupTextView.text = null
                    crewGroupTextView.visibility = View.GONE
                }
            } else {
                crewGroupTextView.text = null
                crewGroupTextView.visibility = View.GONE
            }
        }
    }

    /**
     * Clears the layout and builds one row per requirement string on every call, so repeated
     * updateView calls do not stack duplicate rows. For three requirements the layout ends with
     * exactly three rows.
     */
    private fun updateRequirements() {
        historyItem!!.also {
            if (it.isFinished) {
                it.requirementsList.also { list ->
                    requirementsListLayout.removeAllViews()
                    val context: Context? = context
                    if (list.isNullOrEmpty().not()) {
                        list.forEach { text ->
                            val textView = EllipsizedTextView(context)
                            // Styling is applied only when a context is present. Without one, the
                            // text is still set and the row is still added.
                            context?.let {
                                textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                textView.typeface = Typeface.create("sans-serif", 0)
                                textView.setTextColor(ContextCompat.getColor(it, R.color.order_history_text_color))
                                // getDimension already returns pixels, so the size is passed as
                                // COMPLEX_UNIT_PX to avoid scaling it a second time.
                                textView.setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    resources.getDimension(R.dimen.small_text_size)
                                )
                                // Each requirement takes at most two lines, and longer text is cut
                                // at the end with an ellipsis.
                                textView.maxLines = 2
                                textView.alpha = 0.65f
                                textView.ellipsize = TextUtils.TruncateAt.END
                            }
                            textView.text = text
                            requirementsListLayout.addView(textView)
                        }
                        requirementsListLayout.visibility = View.VISIBLE
                    } else {
                        requirementsListLayout.visibility = View.GONE
                    }
                }
            } else {
                requirementsListLayout.removeAllViews()
                requirementsListLayout.visibility = View.GONE
            }
        }

    }

    private fun inflateLayout() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.orders_history_attr_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        crewGroupTextView = findViewById(R.id.order_history_tariff)
        requirementsListLayout = findViewById(R.id.order_history_requirements)
    }

    /**
     * Relies on both update steps having run first, since it only reads the visibilities they set.
     */
    private fun hideIfEmpty() {
        if (crewGroupTextView.visibility == View.GONE && requirementsListLayout.visibility == View.GONE) {
            visibility = View.GONE
        }
    }

    public override fun updateView() {
        updateCrewGroup()
        updateRequirements()
        hideIfEmpty()
    }
}
