/*
 * Shows suggested addresses as full-width AddressView rows set to list display and the suggested
 * kind, with row taps routed through the base adapter's dispatchItemClick. Binding fades a row in
 * the first time its position exceeds every position animated before. Detaching a row cancels that
 * fade and restores full opacity, so a recycled view is not left partly transparent.
 */
package app.ui.address

import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import androidx.recyclerview.widget.RecyclerView
import app.map.model.AddressKind
import app.map.model.DisplayingAddress
import recycler.BaseRecyclerAdapter
import ru.zenrenix.taxophone.view.view.main_menu.AddressView

class SuggestedAddressAdapter : BaseRecyclerAdapter() {
    companion object {
        private const val ANIMATION_DURATION: Long = 350
    }

    private var addresses: List<DisplayingAddress>? = emptyList()
    /**
     * Highest position already faded in. It starts at -1 so that position 0 animates, and
     * setAddresses never resets it, so after a new list only rows past the old maximum animate.
     */
    private var lastAnimatedPosition = -1

    override fun getItemCount(): Int {
        return if (addresses == null) 0 else addresses!!.size
    }

    fun bindHolder(holder: SuggestedViewHolder, position: Int) {
        holder.bind(addresses!![position], position)
        val itemView = holder.itemView
        animateIn(itemView, position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as SuggestedViewHolder, position)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        detachHolder(holder as SuggestedViewHolder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestedViewHolder {
        val view = AddressView(parent.context)
        view.setDisplayType(AddressView.DisplayType.LIST)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return SuggestedViewHolder(view)
    }

    // Fades in only items that have not been shown yet
    private fun animateIn(view: View, position: Int) {
        // Example: binding 0 and then 1 animates both and leaves 1 here; scrolling back to 0 gives
        // 0 > 1, which is false, so row 0 shows at once.
        if (position > lastAnimatedPosition) {
            // Alpha is set to 0 first so the fade starts from invisible.
            view.alpha = 0f
            view.animate()
                    .alpha(1f)
                    .setInterpolator(AccelerateInterpolator())
                    .setDuration(ANIMATION_DURATION)
                    .start()
            lastAnimatedPosition = position
        }
    }

    fun setAddresses(addresses: List<DisplayingAddress>) {
        this.addresses = addresses
    }

    fun detachHolder(holder: SuggestedViewHolder) {
        holder.reset()
        super.onViewDetachedFromWindow(holder)
    }

    inner class SuggestedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val addressView: AddressView

        init {
            // The cast holds because onCreateViewHolder always builds an AddressView.
            addressView = itemView as AddressView
        }

        fun bind(address: DisplayingAddress, position: Int) {
            addressView.setSuggestedDisplayingAddress(address)
            addressView.setDisplayingType(AddressKind.SUGGESTED)
            // Posted so the texts are filled in once the row is attached.
            addressView.post(addressView::refresh)

            dispatchItemClick(addressView, position)
        }

        fun reset() {
            addressView.clearAnimation()
            // addressView and itemView are the same view; this cancels the property fade started
            // by animateIn, which clearAnimation does not stop.
            itemView.animate().cancel()
            itemView.alpha = 1f
        }
    }
}
