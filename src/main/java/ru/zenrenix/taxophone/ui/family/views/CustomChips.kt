/*
 * Renders a list of chips into the LinearLayout from custom_chips_view. Setting list only stores
 * the data, and refresh rebuilds one TextView per chip, picking its background from the checked
 * flag. A click only reports the chip's index to listener and changes nothing on screen, so the
 * caller must supply a new list and call refresh again to move the selection. selectedChip reads
 * the stored list, not the views.
 */
package ru.zenrenix.taxophone.ui.family.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import ru.zenrenix.taxophone.R
import base.BaseView

class CustomChips(context: Context, attrs: AttributeSet?): BaseView(context,attrs) {

    companion object {
        /**
         * selectedChip returns this when no chip is checked, so a checked chip with index 0 reads
         * the same as no selection.
         */
        const val UNSELECTED = 0
    }

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the initializers
     * of listener and chips run after this block.
     */
    init {
        initViews()
    }

    lateinit var rootView: LinearLayout
    var listener: ChipSelectedListener? = null

    private var chips: List<Chip>? = null

    private fun inflateChipView(): View {
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With a null parent the item root's layout_* attributes are dropped, and addView gives it
        // the LinearLayout's default params.
        return inflater.inflate(R.layout.custom_chips_item_view, null)
    }

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.custom_chips_view, this, true)
        bindRootView()
    }

    private fun bindRootView() {
        rootView = findViewById(R.id.root_view)
    }

    override fun refresh() {
        // Clearing first lets refresh be called any number of times without duplicating chips.
        rootView.removeAllViews()
        chips?.forEach { chip ->
            val view = inflateChipView()
            // An item layout whose root is not a TextView is skipped, so that chip is not shown.
            if (view is TextView) {
                view.text = chip.name
                view.tag = chip.index
                view.setBackgroundResource(
                    if (chip.checked) R.drawable.chip_selected_background else R.drawable.chip_unselected_background
                )
                // The listener is read at click time, so it may be set after refresh.
                view.setOnClickListener {
                    listener?.onChipSelected(chip.index)
                }
                rootView.addView(view)
            }

        }
    }

    /**
     * The first checked chip wins: for (A,3,false),(B,5,true),(C,7,true) this returns 5; for a
     * null or empty list it returns 0.
     */
    val selectedChip: Int
        get() {
            chips?.forEach {
                if (it.checked)
                    return it.index
            }
            return UNSELECTED
        }

    var list: List<Chip>?
        get() = chips
        set(chips) {
            // Only stores the list; nothing is drawn until refresh is called.
            this.chips = chips
        }

    data class Chip(val name: String, val index: Int, val checked: Boolean)

    interface ChipSelectedListener {
        fun onChipSelected(index: Int)
    }
}
