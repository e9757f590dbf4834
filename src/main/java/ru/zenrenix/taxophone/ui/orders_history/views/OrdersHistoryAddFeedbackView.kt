/*
 * Inflates a fixed "add feedback" row and fills in its text and two icons once, at construction.
 * The content never depends on order data, so updateView does nothing. ratingClickableView is
 * public so that callers can attach a click handler to the row.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import base.BaseView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils

class OrdersHistoryAddFeedbackView(context: Context, attrs: AttributeSet?) : BaseView(context, attrs) {
    lateinit var ratingIconImageView: ImageView
    lateinit var ratingTextView: TextView
    lateinit var ratingImageView: ImageView
    lateinit var ratingClickableView: View

    init {
        initViews()
    }

    /**
     * The layout has to be inflated before findViews can find its children, and the children have
     * to be found before bindContent fills them in.
     */
    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_add_feedback_view, this, true)
        findViews()
        bindContent()
    }

    private fun findViews() {
        ratingIconImageView = findViewById(R.id.history_comment_icon)
        ratingTextView = findViewById(R.id.history_add_comment)
        ratingImageView = findViewById(R.id.history_comment_icon_more)
        ratingClickableView = findViewById(R.id.add_feedback_clickable)
    }

    private fun bindContent() {
        ratingTextView.setText(R.string.orders_history_add_feedback)
        ratingIconImageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_history_comment))
        ratingImageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_attrs_more))
    }

    /**
     * Nothing to refresh, because every piece of content is set in init.
     */
    public override fun updateView() = Unit
}
