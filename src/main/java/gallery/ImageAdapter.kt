/*
 * A RecyclerView adapter that shows file paths as square cells whose images Glide loads. Each cell
 * has a check mark that is visible while its path is in the selected list. Taps are wired through
 * the base adapter's bindItemView. A long press, while selection is on, only reports the position
 * to the selection listener. toggleSelection changes the list but neither notifies the
 * RecyclerView nor redraws, so the check mark changes only when the cell is bound again.
 */
package gallery

import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import recycler.BaseRecyclerAdapter
import ru.zenrenix.taxophone.R
import java.io.File

/**
 * The media viewer's grid: one square cell per image path, a tap on a cell goes to the item
 * click listener, and while selection is on a long press toggles the image's selection through
 * the selection listener; picked images carry a check mark.
 */
class ImageAdapter(private val context: Context) : BaseRecyclerAdapter() {

    /** Told which cell the user wants to select or unselect. */
    interface SelectionListener {
        fun onSelectionChanged(position: Int)
    }

    /**
     * Held by reference. setImages does not notify the RecyclerView itself.
     */
    private var images: List<String?> = ArrayList()
    private val selectedImages: MutableList<String> = ArrayList()
    /**
     * Cell width and height in pixels. It is read only when a cell is created, so cells made
     * before setItemSize use 0.
     */
    private var itemSize = 0
    private var selectionEnabled = false
    private var selectionListener: SelectionListener? = null

    fun setItemSize(size: Int) {
        itemSize = size
    }

    fun setImages(images: List<String?>) {
        this.images = images
    }

    fun getImages(): List<String?> = images

    fun getSelectedImages(): MutableList<String> = selectedImages

    fun setSelectionEnabled(enabled: Boolean) {
        selectionEnabled = enabled
    }

    fun setSelectionListener(listener: SelectionListener?) {
        selectionListener = listener
    }

    fun toggleSelection(position: Int) {
        // An out-of-range position or a null path is ignored. The remove call doubles as the test:
        // a selected path is taken out, otherwise it is added, so each call flips it.
        val path = images.getOrNull(position) ?: return
        if (!selectedImages.remove(path)) {
            selectedImages.add(path)
        }
    }

    override fun getItemCount(): Int = images.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val cell = FrameLayout(context)
        cell.layoutParams = ViewGroup.LayoutParams(itemSize, itemSize)
        val image = ImageView(context)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        cell.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val check = ImageView(context)
        check.setImageResource(R.drawable.ic_select_photo_done)
        cell.addView(check, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        return ImageViewHolder(cell, image, check)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val imageHolder = holder as ImageViewHolder
        val path = images[position]
        // A null path reaches Glide as a null Uri rather than a file.
        Glide.with(context).load(path?.let { Uri.fromFile(File(it)) }).into(imageHolder.image)
        imageHolder.check.visibility = if (path != null && selectedImages.contains(path)) ImageView.VISIBLE else ImageView.GONE
        bindItemView(imageHolder.itemView, position)
        // Returns selectionEnabled, so the long press is consumed only while selection is on. The
        // position is the one captured at bind time.
        imageHolder.itemView.setOnLongClickListener {
            if (selectionEnabled) {
                selectionListener?.onSelectionChanged(position)
            }
            selectionEnabled
        }
    }

    private class ImageViewHolder(itemView: FrameLayout, val image: ImageView, val check: ImageView) :
        RecyclerView.ViewHolder(itemView)
}
