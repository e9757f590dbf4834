/*
 * Shows a link row with an icon, a text label and a fixed arrow image, inflating its layout into
 * itself during construction. The image and text fields only hold data; assigning them changes
 * nothing on screen until updateViews copies them into the bound views.
 */
package ru.zenrenix.taxophone.ui.user_info.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import base.BaseView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils

class LinkToProfilePart(context: Context, attrs: AttributeSet?) :
    BaseView(context, attrs) {

    var image: Drawable? = null
    var text: String? = null
    lateinit var iconImageView: ImageView
    lateinit var textView: TextView
    lateinit var arrowImageView: ImageView

    init {
        // Runs in init so the lateinit views are bound before updateViews can touch them.
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.link_to_profile_part_view, this, true)
        bindViews()
        setupArrowIcon()
    }

    private fun bindViews() {
        iconImageView = findViewById(R.id.link_icon)
        textView = findViewById(R.id.link_view)
        arrowImageView = findViewById(R.id.link_arrow)
    }

    private fun setupArrowIcon() {
        arrowImageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrow_back))
    }

    public override fun updateViews() {
        textView.text = text
        iconImageView.setImageDrawable(image)
    }

}
