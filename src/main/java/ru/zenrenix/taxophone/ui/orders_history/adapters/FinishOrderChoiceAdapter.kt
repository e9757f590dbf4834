/*
 * Shows a horizontal list of choices, each an icon and a title tinted by whether the item is
 * selected. setItems stores the list and recomputes one right margin shared by all rows from the
 * item count. onBindViewHolder sends each row to ViewHolder.bind, which sets the text, colour and
 * icon. When margin mode is on, bind gives that margin to every row except the last. The context
 * is injected in init and must be non-null before setItems or bind run, since both dereference it
 * with !!.
 */
package ru.zenrenix.taxophone.ui.orders_history.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.format.ScreenUtils
import javax.inject.Inject
import recycler.BaseRecyclerAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.utils.BitmapUtils

class FinishOrderChoiceAdapter : BaseRecyclerAdapter() {

    /**
     * Null until setItems is called; getItemCount then reports 0 and bindHolder binds nothing.
     */
    private var items: List<ChoiceItem>? = null

    /**
     * Set by the injector during construction; read with !! in updateItemMargin and bind, which
     * throw NullPointerException if it is still null.
     */
    @JvmField
    @Inject
    var context: Context? = null

    /**
     * Right margin in pixels for every row but the last; only setItems recomputes it, and
     * applyRightMargin ignores it while it is 0 or negative.
     */
    private var itemMargin = 0
    /**
     * Read only at bind time, so a change reaches rows only when they are rebound.
     */
    private var marginEnabled = false

    init {
        // Runs in init so that context is set before setItems or any binding.
        injectDependencies()
    }

    private fun injectDependencies() {
        TaxophoneApplication.instance.appComponent.injectOrderChoiceAdapter(this)
    }

    override fun getItemCount() = items?.size ?: 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder always returns this adapter's ViewHolder.
        bindHolder(holder as ViewHolder, position)
    }

    fun getItems(): List<ChoiceItem>? {
        return items
    }

    fun bindHolder(holder: ViewHolder, position: Int) {
        items?.let {
            // position is used without a bounds check and must lie within the current list.
            holder.bind(it[position], position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_choice, parent, false)
        return ViewHolder(view)
    }

    fun setItems(items: List<ChoiceItem>?) {
        this.items = items
        // The margin depends on the new count, so it is recomputed on every replacement, including
        // null.
        updateItemMargin()
    }

    @Keep
    class ChoiceItem {

        /**
         * Drawable resource id, tinted at bind time.
         */
        val icon: Int

        /**
         * String resource id, or NO_RES when the title comes from titleStr.
         */
        val title: Int

        val titleStr: String?

        var selected = false

        constructor (icon: Int, title: Int) {
            this.icon = icon
            this.title = title
            this.titleStr = null
        }

        constructor (icon: Int, titleStr: String?) {
            this.icon = icon
            this.title = NO_RES
            this.titleStr = titleStr
        }

        companion object {
            /**
             * Sentinel for "no resource title"; bind then falls back to titleStr.
             */
            const val NO_RES = -1
        }

    }

    // Four items share the free screen width evenly; eight items use the normal margin.
    // Any other count keeps the previous margin.
    private fun updateItemMargin() {
        // Twice small_margin is taken off the screen width as side padding. Example: screen 1080,
        // padding 32, item width 200 gives (1048 - 800) / 3 = 82 px for the three gaps between
        // four items.
        val margin = context!!.resources.getDimension(R.dimen.small_margin).toInt() * 2
        val screenWidth = ScreenUtils.getScreenWidth() - margin
        val itemWidth = context!!.resources.getDimension(R.dimen.answer_item_width).toInt()

        val normalMargin = context!!.resources.getDimension(R.dimen.normal_margin).toInt()

        if (items != null && items!!.size == 4) {
            // Integer division drops the remainder; if four items do not fit, the result is
            // negative and applyRightMargin leaves margins untouched.
            itemMargin = (screenWidth - 4 * itemWidth) / 3
            return
        }
        if (items != null && items!!.size == 8) {
            itemMargin = normalMargin
        }
    }

    fun setMarginEnabled(enabled: Boolean) {
        marginEnabled = enabled
    }

    inner class ViewHolder (itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        private val root: LinearLayout =
            itemView.findViewById(R.id.root)

        private val icon: ImageView =
            itemView.findViewById(R.id.icon)

        private val title: TextView =
            itemView.findViewById(R.id.choice)

        @ColorRes
        private fun getColorRes(item: ChoiceItem): Int {
            // Used for both the text colour and the icon tint, so both always match the selection
            // state.
            return if (item.selected) R.color.accent
            else R.color.finish_order_choice_icon_color
        }

        fun bind(item: ChoiceItem, position: Int) {
            // A resource title takes precedence over titleStr.
            if (item.title != ChoiceItem.NO_RES) {
                title.setText(item.title)
            } else if (item.titleStr != null) {
                // Looks for the two-character sequence backslash-n, not a real newline, and swaps
                // it for the platform line separator; if that property is null, the text is left
                // as it was from the previous binding.
                if (item.titleStr.contains("\\n")) {
                    val separator = System.getProperty("line.separator")

                    if (separator != null) {
                        title.text = item.titleStr.replace("\\n", separator)
                    }
                } else {
                    title.text = item.titleStr
                }
            }
            title.setTextColor(ContextCompat.getColor(context!!, getColorRes(item)))
            val drawable = BitmapUtils.getTintedDrawable(item.icon, getColorRes(item))
            icon.setImageDrawable(drawable)

            bindItemView(root, position)

            // Margins are always set here because recycled views may still carry a margin from
            // another position; the last row is always reset to 0.
            getItems()?.let {
                if (position < it.size - 1) {
                    if (marginEnabled) {
                        applyRightMargin(root)
                    } else {
                        resetRightMargin(root)
                    }
                } else {
                    resetRightMargin(root)
                }
            }
        }

        private fun resetRightMargin(view: View?) {
            if (view != null) {
                // Assumes root's layout params are MarginLayoutParams; assigning them back makes
                // the view lay out again.
                val marginLayoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                marginLayoutParams.rightMargin = 0
                view.layoutParams = marginLayoutParams
            }
        }

        private fun applyRightMargin(view: View?) {
            if (view != null && itemMargin > 0) {
                val marginLayoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                marginLayoutParams.rightMargin = itemMargin
                view.layoutParams = marginLayoutParams
            }
        }

    }

}
