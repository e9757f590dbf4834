package app.about

import android.graphics.Bitmap
import app.base.Action
import app.funds.model.Callback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The About screen's view: app name, icon and version, the rows that open the privacy policy,
 * the personal-data request, the guides and the map terms, and the update button.
 */
interface AboutContract {
    fun onReset()

    fun showState(
        onShowPrivacy: Callback,
        showPrivacy: Boolean,
        onUserDataChange: Callback,
        showUserData: Boolean,
        onShowDemo: Callback,
        showDemo: Boolean,
        onYandexClick: Callback,
        showYandexTerms: Boolean
    )

    fun configureTopBar(topBarView: TopBarView, handler: Action?)

    fun showSnackbar(message: String, actionLabel: String?, retryHandler: Callback?)

    fun setAppName(name: String)

    fun setIcon(icon: Bitmap)

    fun setLimitedMode(limitMode: String?)

    fun setTaxophoneVersion(version: String)

    fun setUpdateHandler(action: Callback)
}
