/*
 * Lists chosen files as rows with a title and a remove icon, where each item is a Pair of display
 * name (first) and file key (second). The key is checked against selectedItems and favorites to
 * pick the title color, and against selectedItems alone to dim the icon and block the title tap.
 * Clicks reach a PhotoActionListener as onItemClicked or onRemoveClicked with the row position,
 * and with no listener set the rows show but take no clicks. Null lists given to setItems or
 * setFavorites become empty lists, while selectedItems is set directly and may be null.
 */
package app.history

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView

import recycler.BaseRecyclerAdapter

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.utils.BitmapUtils

class PhotosAdapter2 : BaseRecyclerAdapter() {
    /**
     * Read on each bind, so a change shows only after the rows are rebound.
     */
    var selectedItems: List<String>? = null
    private var listener: PhotoActionListener? = null

    private var items: List<Pair<String, String>>? = ArrayList()
    /**
     * Consulted only when selectedItems is non-empty.
     */
    private var favorites: List<String> = ArrayList()

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_selected_file, parent, false)

        return FileViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as FileViewHolder, position)
    }

    fun bindHolder(holder: FileViewHolder, position: Int) {
        holder.bind(items!![position], position)
    }

    fun setItems(items: List<Pair<String, String>>?) {
        this.items = items ?: ArrayList()
    }

    fun setListener(listener: PhotoActionListener?) {
        this.listener = listener
    }

    fun setFavorites(items: List<String>?) {
        this.favorites = items ?: ArrayList()
    }

    inner class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.order_statistics_remove_photo_title)
        private val imageView: ImageView = itemView.findViewById(R.id.order_statistics_remove_photo_img)

        /**
         * Click handlers that call this are installed only when a listener exists at bind time.
         */
        private fun onRemoveClick(adapter: PhotosAdapter2, position: Int, view: View) {
            adapter.listener!!.onRemoveClicked(position)
        }

        private fun onLinkClick(isSelected: Boolean, adapter: PhotosAdapter2, position: Int, view: View) {
            if (!isSelected) {
                adapter.listener!!.onItemClicked(position)
            }
        }

        /**
         * With no selection, every title uses the link color. Otherwise a selected or favorite
         * file keeps the link color and any other gets favorite_heart_color. For example,
         * selectedItems [a] and favorites [b] color a and b as links and c with the other color.
         */
        private fun resolveTextColor(file: String): Int {
            val application: Context = TaxophoneApplication.instance()

            return if (selectedItems == null || selectedItems!!.isEmpty()) {
                val colorResId = R.color.add_photo_link_color

                ContextCompat.getColor(application, colorResId)
            } else {
                val colorResId = if (selectedItems!!.contains(file) || favorites.contains(file)) R.color.add_photo_link_color else R.color.favorite_heart_color

                ContextCompat.getColor(application, colorResId)
            }
        }

        /**
         * Null and empty selections both mean nothing is selected.
         */
        private fun isSelectedItem(file: String): Boolean {
            if (selectedItems == null || selectedItems!!.isEmpty()) {
                return false
            }

            return selectedItems!!.contains(file)
        }

        fun bind(file: Pair<String, String>?, position: Int) {
            // A null pair or empty name leaves the row as it was.
            if (file != null && file.first.isNotEmpty()) {
                titleView.text = file.first
                titleView.setTextColor(resolveTextColor(file.second))

                // The icon is tinted with the accent color and its darker variant on every bind.
                imageView.setImageDrawable(BitmapUtils.createTintedDrawable(R.drawable.ic_remove_photo, R.color.accent, R.color.accent_darken))

                if (listener != null) {
                    // Tapping the remove icon reports onRemoveClicked for this position.
                    imageView.setOnClickListener { view: View -> onRemoveClick(this@PhotosAdapter2, position, view) }

                    // Captured at bind time, so the title click keeps this value until the row is
                    // rebound.
                    val isSelected = isSelectedItem(file.second)

                    // Selected entries are dimmed to a quarter opacity, and tapping their title
                    // does nothing.
                    imageView.alpha = if (isSelected) 0.25f else 1.0f
                    titleView.setOnClickListener { view: View -> onLinkClick(isSelected, this@PhotosAdapter2, position, view) }
                }
            }
        }
    }

    interface PhotoActionListener {
        fun onItemClicked(position: Int)

        fun onRemoveClicked(position: Int)
    }

    companion object
}
