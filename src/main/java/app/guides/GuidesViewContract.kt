package app.guides

import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.FragmentManager

/**
 * The guides screen's view: a pager of guide pages with dots and a close button.
 */
interface GuidesViewContract {
    fun onAttachedToScreen()

    fun setupPager(loader: GuidesPageLoader, fragmentManager: FragmentManager, count: Int)

    fun setScrollEndListener(scrollHandler: () -> Unit)

    fun setDismissButton(clickHandler: () -> Unit)

    /** Gives each page its picture. */
    interface GuidesPageLoader {
        fun getPageUrl(page: Int): String

        fun getTitle(): String

        fun loadImage(url: String, imageView: ImageView, progress: ProgressBar, visible: Boolean)
    }
}
