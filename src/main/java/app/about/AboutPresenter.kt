package app.about

import analytics.AnalyticsManager

/**
 * The About screen's presenter: what the screen asks of it.
 */
interface AboutPresenter {
    val analytics: AnalyticsManager

    fun attachView(view: AboutContract)

    fun clearImageCache()

    fun logAboutOpen()

    fun render()

    fun setListener(listener: Listener)

    fun onDestroy()

    /** What the presenter asks of the screen. */
    interface Listener {
        fun showError(message: Int)
    }
}
