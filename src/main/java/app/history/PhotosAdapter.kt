/*
 * Lists feedback photos as titled rows from the list_item_selected_file layout, with the image
 * hidden. Each Feedback.Photos entry's number is formatted into a string resource to make its
 * title, and its isAvailable flag picks the title color. bindHolder passes the title, flag and
 * position to the holder, which also hooks the row root into the base adapter's click dispatch. A
 * null list given to setItems becomes an empty one, so items stays non-null after it.
 */
package app.history

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import recycler.BaseRecyclerAdapter

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback

class PhotosAdapter : BaseRecyclerAdapter() {
    private var items: List<Feedback.Photos>? = ArrayList()

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_selected_file, parent, false)

        return PhotoViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as PhotoViewHolder, position)
    }

    fun bindHolder(holder: PhotoViewHolder, position: Int) {
        // Reads the entry at this position twice, once for its number and once for its
        // availability.
        holder.bind(formatFileStub(items!![position].number), items!![position].isAvailable, position)
    }

    private fun formatFileStub(number: Int): String {
        // The resource is a format pattern, and String.format puts the number into it, so entry
        // number 3 gets its placeholder filled with 3.
        val stub = TaxophoneApplication.instance().getString(R.string.image_viewer_file_stub)

        return String.format(stub, number)
    }

    fun setItems(items: List<Feedback.Photos>?) {
        this.items = items ?: ArrayList()
    }

    inner class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rootView: ViewGroup = itemView.findViewById(R.id.root_view)
        private val titleView: TextView = itemView.findViewById(R.id.order_statistics_remove_photo_title)
        private val imageView: ImageView = itemView.findViewById(R.id.order_statistics_remove_photo_img)

        fun bind(filename: String?, isAvailable: Boolean, position: Int) {
            // A null or empty title skips all setup for this row, including its click and color.
            if (!filename.isNullOrEmpty()) {
                titleView.text = filename

                imageView.visibility = View.GONE

                dispatchItemClick(rootView, position)

                val context: Context = TaxophoneApplication.instance()

                val colorResId = if (isAvailable) R.color.add_photo_color_selector else R.color.order_history_header_text_color

                titleView.setTextColor(ContextCompat.getColor(context, colorResId))
            }
        }
    }
}
