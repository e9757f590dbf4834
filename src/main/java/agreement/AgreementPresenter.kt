package agreement

import analytics.AnalyticsManager

/**
 * The agreement screen's presenter: what the screen asks of it.
 */
interface AgreementPresenter {
    fun getAnalytics(): AnalyticsManager

    fun attachView(view: AgreementScreen)

    fun loadAgreementImage()

    fun onDestroy()
}
