package imageviewer

import android.graphics.Bitmap
import app.base.Action
import gallery.ImageAdapter
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The media viewer's view: the grid of images, one image full screen, the empty list message,
 * errors and the top bar's action button.
 */
interface ImageViewerView {
    fun showImage(bitmap: Bitmap?)

    fun onClear()

    fun bindTopBar(topBarView: TopBarView, action: Action?, listener: TopBarView.ActionListener?)

    fun showError(text: String)

    fun dismissError()

    fun isImageShown(): Boolean

    fun setEmptyListVisible(visible: Boolean)

    fun setActionButtonVisible(visible: Boolean)

    fun showImagesGrid(adapter: ImageAdapter, spanCount: Int)
}
