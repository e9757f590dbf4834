/*
 * Shows a tappable transporter row with a title and an arrow icon, and forwards taps to an
 * optional ClickListener. updateView sets the title, loads the icon and attaches the click
 * handler, so taps do nothing until it has been called.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.format.LocaleUtils
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import base.BaseView

class OrdersHistoryTransporterLinkView constructor(context: Context, attrs: AttributeSet?): BaseView(context, attrs) {
    lateinit var titleTextView: TextView
    lateinit var iconImageView: ImageView
    lateinit var clickableView: View

    /**
     * May be null or replaced at any time. It is read only when a delayed click fires.
     */
    var listener: ClickListener? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.orders_history_transporter_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        titleTextView = findViewById(R.id.transporter_title)
        iconImageView = findViewById(R.id.transporter_icon)
        clickableView = findViewById(R.id.transporter_clickable)
    }

    private fun setupClickListener() {
        // setOnClickListener replaces any earlier handler, so repeated updateView calls do not add
        // a second one.
        clickableView.setOnClickListener {
            handleClick(this, it)
        }
    }

    private fun handleClick(
        view: OrdersHistoryTransporterLinkView,
        clickedView: View
    ) {
        // The listener is notified after a short delay
        view.postDelayed({
            // The listener is read when the delayed call runs, so a listener set or cleared within
            // the 100 ms window is the one that decides the outcome.
            view.listener?.onClick()
        }, 100)
    }

    private fun updateIcon() {
        val drawable = BitmapUtils.getDrawable(R.drawable.ic_attrs_more)
        iconImageView.setImageDrawable(drawable)
        // In right-to-left locales the icon is turned by 180 degrees.
        if (LocaleUtils.isRtl()) {
            iconImageView.rotation = 180f
        }
    }

    private fun updateTitle() {
        titleTextView.setText(R.string.transporter_view_header)
    }

    public override fun updateView() {
        updateTitle()
        updateIcon()
        setupClickListener()
    }

    interface ClickListener {
        fun onClick()
    }
}
