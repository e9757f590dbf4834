/*
 * Lists saved addresses, with each row inflated from one layout showing an icon, name, title,
 * subtitle and a delete button. Callers set the list with setAddresses and an optional
 * OnDeleteListener. Each bind hands the row its address and position; delete taps go to that
 * listener, and row taps go through the base adapter's dispatchItemClick.
 */
package app.ui.address

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import recycler.BaseRecyclerAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress
import ru.zenrenix.taxophone.utils.BitmapUtils

class FavoriteAddressAdapter : BaseRecyclerAdapter() {
    /**
     * Replaced as a whole by setAddresses; getItemCount and binding read whichever list is
     * current, starting empty.
     */
    private var addresses: List<HistoryAddress> = arrayListOf()

    /**
     * When null, delete taps do nothing.
     */
    private var listener: OnDeleteListener? = null

    override fun getItemCount(): Int = addresses.size


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindAddress(holder as FavoriteViewHolder, position)
    }

    fun bindAddress(holder: FavoriteViewHolder, position: Int) {
        holder.bind(addresses[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_favorite_addressees_view, parent, false)
        return FavoriteViewHolder(view)
    }


    fun setAddresses(addresses: List<HistoryAddress>) {
        this.addresses = addresses
    }

    fun setListener(listener: OnDeleteListener?) {
        this.listener = listener
    }

    inner class FavoriteViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Loaded once per holder, so every bind reuses the same drawable instead of fetching it
         * again.
         */
        private val icon: Drawable? = BitmapUtils.getDrawable(R.drawable.ic_favorite_list)


        private val rootView: ConstraintLayout = itemView.findViewById(R.id.favorite_item_root)
        private val iconView: ImageView = itemView.findViewById(R.id.favorite_icon)
        private val nameView: TextView = itemView.findViewById(R.id.favorite_name)
        private val titleView: TextView = itemView.findViewById(R.id.favorite_title)
        private val subtitleView: TextView = itemView.findViewById(R.id.favorite_subtitle)
        private val deleteButton: ImageButton = itemView.findViewById(R.id.delete_icon)


        fun bind(address: HistoryAddress?, position: Int) {
            // A null entry returns early, so the recycled row keeps the texts and click handlers
            // from its previous binding.
            if (address == null) return
            iconView.setImageDrawable(icon)
            nameView.text = address.name
            titleView.text = address.title
            subtitleView.text = address.subtitle
            // The listener is looked up at tap time, but the position is the one captured at this
            // bind.
            deleteButton.setOnClickListener { view -> listener?.onDelete(position) }
            dispatchItemClick(rootView, position)
        }


    }

    interface OnDeleteListener {
        fun onDelete(position: Int)
    }
}
