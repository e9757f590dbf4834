package tariffs

import analytics.AnalyticsManager

/**
 * Presenter of the tariffs screen: loads the selected service's tariffs page into the view.
 */
interface BradaDexContract {

    fun attachView(view: Any)

    fun onStart()

    fun onStop()

    fun getAnalytics(): AnalyticsManager

    fun loadContent()

    fun setMessageListener(listener: MessageListener?)

    interface MessageListener {
        fun onMessage(messageId: Int)
    }
}
