package app.guides

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

/**
 * The guides screen's logic: which guide pages to show, in which mode the screen was opened, and
 * what happens when the guides are closed.
 */
interface GuidesContract {
    var mode: GuidesMode

    fun attachView(view: GuidesViewContract)

    fun onPause()

    fun onDestroy()

    fun setListener(listener: GuidesListener)

    fun setVisible(visible: Boolean)

    fun launchActivity(activity: AppCompatActivity, clazz: Class<*>)

    fun showGuides()

    fun openGuides()

    /** AUTO: opened by the app on first start; MANUAL: opened by the user. */
    enum class GuidesMode {
        AUTO,
        MANUAL,
        UNKNOWN
    }

    interface GuidesListener {
        fun provideFragmentManager(): FragmentManager

        fun onGuidesClosed()
    }
}
