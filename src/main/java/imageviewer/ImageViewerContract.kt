package imageviewer

import analytics.AnalyticsManager
import androidx.appcompat.app.AppCompatActivity
import app.map.model.ThemeColor
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The media viewer's presenter: the device's images in a grid to pick photos from, or one image
 * opened full screen by its path (the search query), with the screen's title and theme reported
 * to the listener.
 */
interface ImageViewerContract {

    /** The screen around the viewer. */
    interface Listener {
        fun onActivityRequested()

        fun onTitleChanged(title: String)

        fun onBackButtonTypeChanged(buttonType: ThemeColor)

        fun onClose()
    }

    fun attachView(view: ImageViewerView)

    fun isViewSelectable(): Boolean

    fun hasSearchQuery(): Boolean

    fun hasSelectedImages(): Boolean

    fun setSearchQuery(query: String?)

    fun getSelectionAction(): TopBarView.ActionListener

    fun onAttach()

    fun onResume()

    fun onDetach()

    fun requestPermissions(activity: AppCompatActivity)

    fun onDestroyView()

    fun setListener(listener: Listener)

    fun getAnalytics(): AnalyticsManager

    fun clearSelection()
}
