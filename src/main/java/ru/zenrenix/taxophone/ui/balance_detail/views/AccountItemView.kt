/*
 * Inflates account_item_view into itself and stores its icon, title, subtitle and value views in
 * public nullable fields for callers to fill. updateView does nothing, so the row shows only what
 * callers write into those views.
 */
package ru.zenrenix.taxophone.ui.balance_detail.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import ru.zenrenix.taxophone.R

import base.BaseView

class AccountItemView(context: Context, attrs: AttributeSet?) : BaseView(context, attrs) {

    var iconImageView: ImageView? = null
    var titleTextView: TextView? = null
    var subtitleTextView: TextView? = null
    var valueTextView: TextView? = null

    override fun updateView() {

    }

    /**
     * Initializers run in declaration order, so the null assignments above run first and bindViews
     * then fills the fields; an init placed above the fields would have its results reset to null.
     */
    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        // attachToRoot is true, so the inflated children become children of this view and
        // findViewById below can reach them.
        LayoutInflater.from(context).inflate(R.layout.account_item_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        iconImageView = findViewById(R.id.account_item_icon)
        titleTextView = findViewById(R.id.account_item_title)
        subtitleTextView = findViewById(R.id.account_item_subtitle)
        valueTextView = findViewById(R.id.account_item_value)
    }
}
