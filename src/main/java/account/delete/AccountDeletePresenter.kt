package account.delete

import analytics.AnalyticsManager
import android.view.View
import app.base.Action
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The account deletion screen's logic: the user confirms by typing the account's phone number.
 */
interface AccountDeletePresenter {
    fun onStart()

    fun attachView(view: AccountDeleteView)

    fun onDestroy()

    fun analytics(): AnalyticsManager

    fun showPhoneScreen()

    fun setTopBar(topBarView: TopBarView, action: Action?)

    fun setViewListener(listener: Listener)

    fun injectDependencies()

    /** The activity's part: keyboard, loading cover and the restart after deletion. */
    interface Listener {
        fun onShowKeyboard(view: View)

        fun onHideKeyboard(view: View)

        fun setLoading(loadingVisible: Boolean, whiteFlapVisible: Boolean)

        fun onAppRestart()
    }
}
