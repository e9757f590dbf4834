/*
 * Shows a title, a value and an icon, inflating its layout into itself and binding the views in
 * init. The title, image and value fields only hold data; updateViews pushes all three into the
 * views, so set them first and call it afterwards.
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

class ProfileButton(context: Context, attrs: AttributeSet?) :
    BaseView(context, attrs) {

    lateinit var titleTextView: TextView
    lateinit var iconImageView: ImageView
    lateinit var valueTextView: TextView
    var title: String? = null
    var image: Drawable? = null
    var value: String? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.profile_button_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        titleTextView = findViewById(R.id.profile_button_title)
        iconImageView = findViewById(R.id.profile_button_icon)
        valueTextView = findViewById(R.id.profile_button_content)
    }

    /**
     * A null title or value shows as empty text, and a null image clears the icon.
     */
    public override fun updateViews() {
        titleTextView.text = title
        valueTextView.text = value
        iconImageView.setImageDrawable(image)
    }

}
