/*
 * Shows a favourite address read-only. title, subtitle and hint are plain properties, and refresh
 * copies them into the inflated favorite_address_view, so setting them alone changes nothing on
 * screen. The hint is shown only while title is null.
 */
package ru.zenrenix.taxophone.ui.favorite.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.EllipsizedTextView
import base.BaseView

class FavoriteAddressTextView(context: Context, attrs: AttributeSet?): BaseView(context,attrs) {

    /**
     * The property initializers below run after this block and start all three properties as null.
     */
    init {
        initView()
    }

    var title: String? = null
    var subtitle: String? = null
    var hint: String? = null
    private fun initView() {

        LayoutInflater.from(context).inflate(R.layout.favorite_address_view, this, true)

        configureLines()

    }

    private fun configureLines() {
        val lines = 2
        // Limits the title view to 2 lines.
        findViewById<EllipsizedTextView>(R.id.favorite_address_read_name).maxLines = lines
    }

    /**
     * The hint is cleared only when title is null-checked as present: a title of "" still hides
     * the hint and shows empty text.
     */
    public override fun refresh() {

        // Updating hint text
        findViewById<TextView>(R.id.favorite_address_hint).text = if (title == null) hint else null

        // Updating layout
        findViewById<EllipsizedTextView>(R.id.favorite_address_read_name).text = title
        findViewById<TextView>(R.id.favorite_address_subtitle).text = subtitle

    }

    fun getClickableView(): View {
        // Returns the layout root so that callers can attach click listeners to it.
        return findViewById(R.id.favorite_address_read_root)
    }
}
