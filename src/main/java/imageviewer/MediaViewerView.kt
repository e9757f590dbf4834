/*
 * Implements an image viewer screen that inflates its layout once at construction. It shows either
 * a grid of images in a recycler or a single zoomable image over it. Callers drive it through the
 * ImageViewerView methods. bindTopBar must run before setActionButtonVisible, because bindTopBar
 * assigns selectImageView. A hasImage flag records whether a single image is on screen, and a
 * single Snackbar reference holds the current error message.
 */
package imageviewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.Action
import app.map.model.ThemeColor
import com.google.android.material.snackbar.Snackbar
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions
import ru.zenrenix.taxophone.view.view.TouchImageView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import gallery.ImageAdapter
import base.BaseView

class MediaViewerView(context: Context) : BaseView(context), ImageViewerView {

    lateinit var recycler: RecyclerView
    lateinit var rootLayout: ConstraintLayout
    lateinit var emptyListTextView: TextView
    lateinit var singleImageContainer: FrameLayout
    lateinit var singleImageView: TouchImageView

    /**
     * Assigned only in bindTopBar from the top bar's action view, so reading it before then
     * throws.
     */
    lateinit var selectImageView: ImageView

    private var snackbar: Snackbar? = null

    /**
     * Init blocks and property initializers run in declaration order, so maxZoom below is still
     * unset while the layout inflates.
     */
    init {
        inflateLayout()
    }

    private val maxZoom: Float = 5f

    private fun inflateLayout() {
        // Inflated without attaching and then added explicitly, so the layout root becomes a child
        // of this view and bindViews can find ids through it.
        addView(
            LayoutInflater.from(context).inflate(
                R.layout.layout_media_viewer_view,
                this, false
            )
        )
        bindViews()
    }

    /**
     * The clicked view is ignored, and a null action makes the click do nothing.
     */
    private fun runOnClick(action: Action?, view: View) {
        action?.call()
    }

    private fun bindViews() {
        recycler = findViewById(R.id.media_viewer_images_recycler)
        rootLayout = findViewById(R.id.media_viewer_root_view)
        emptyListTextView = findViewById(R.id.media_viewer_empty_msg)
        singleImageContainer = findViewById(R.id.media_viewer_images_image_container)
        singleImageView = findViewById(R.id.media_viewer_images_image)
    }

    private fun getActionIcon(): Drawable {
        return BitmapUtils.getColoredDrawable(R.drawable.ic_select_photo_done, R.color.back_button_color,
            R.color.order_history_text_color)
    }

    private var hasImage = false

    /**
     * A non-null bitmap first resets the zoom, so a new image opens unzoomed; null clears the
     * image. Both branches reapply the maximum zoom of 5.
     */
    override fun showImage(bitmap: Bitmap?) {
        if (bitmap != null) {
            singleImageView.resetZoom()
            singleImageView.setMaxZoom(maxZoom)
            singleImageView.setImageBitmap(bitmap)
        } else {
            singleImageView.setMaxZoom(maxZoom)
            singleImageView.setImageDrawable(null)
        }

        // The container and the image fade in together when there is a bitmap and fade out
        // together otherwise.
        ViewTransitions.fadeVisibility(singleImageContainer, bitmap != null, null)
        ViewTransitions.fadeVisibility(singleImageView, bitmap != null, null)
        hasImage = bitmap != null
    }

    override fun onClear() {

    }

    override fun bindTopBar(topBarView: TopBarView, action: Action?, listener: TopBarView.ActionListener?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(topBarView.context.getString(R.string.image_viewer_title))
        topBarView.setTitleSingleLine()
        topBarView.setBackgroundType(ThemeColor.WHITE)
        topBarView.setBackBackgroundType(ThemeColor.WHITE)
        topBarView.setClickListener { view -> runOnClick(action, view) }
        topBarView.setActionButton(getActionIcon(), listener)
        topBarView.setBackButtonFlags(true, false)
        selectImageView = topBarView.actionImageView
        topBarView.updateViews()
        // The action button starts hidden once it is bound.
        setActionButtonVisible(false)
    }

    override fun showError(text: String) {
        // A snackbar that is still visible is dismissed before the reference is replaced, so only
        // one error shows at a time.
        if (snackbar != null && snackbar?.isShown == true) {
            snackbar?.dismiss()
        }

        snackbar =
            Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT)
                .setAction(R.string.app_error_dialog_btn) { view: View -> dismissErrorSnackbar() }

        snackbar?.show()
    }

    override fun dismissError() {
        snackbar?.dismiss()
    }

    private fun dismissErrorSnackbar() {
        snackbar!!.dismiss()
    }

    override fun isImageShown(): Boolean {
        return hasImage
    }

    override fun setEmptyListVisible(visible: Boolean) {
        if (visible) {
            emptyListTextView.text = context.getText(R.string.image_viewer_empty_list_msg)
            emptyListTextView.visibility = View.VISIBLE
        } else {
            // Hiding also clears the text, and GONE removes the view from the layout.
            emptyListTextView.text = null
            emptyListTextView.visibility = View.GONE
        }
    }

    override fun setActionButtonVisible(visible: Boolean) {
        // Alpha 0 hides the button without changing its visibility, so it keeps its place in the
        // top bar; disabling it also makes it unclickable and unfocusable.
        selectImageView.alpha = if (visible) 1f else 0f
        selectImageView.isEnabled = visible
        selectImageView.isClickable = visible
        selectImageView.isFocusable = visible
    }

    override fun showImagesGrid(adapter: ImageAdapter, spanCount: Int) {
        // The overscroll effect is turned on only on versions newer than Android 11 (R).
        recycler.overScrollMode =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) View.OVER_SCROLL_ALWAYS else View.OVER_SCROLL_NEVER

        recycler.layoutManager = GridLayoutManager(context, spanCount)
        recycler.adapter = adapter
        // Rebinds all items after the new layout manager and adapter are set.
        adapter.notifyDataSetChanged()
    }
}
