/*
 * Decides what the privacy policy screen shows from the state passed to setStatus. In CURRENT it
 * hands the view the policy text to read. In UPDATED it hands the text over with an accept action
 * that stores the version and then dismisses through the menu listener. Dependencies are injected
 * from the application component during construction. setView must run before setupTopBar or
 * openMenu, because both read the lateinit view.
 */
package app.mainmenu

import android.content.Context
import android.os.Bundle
import android.text.Spanned
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import analytics.AnalyticsManager
import app.base.Action
import auth.AuthManager
import company.TaxiCompanyProvider
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import screens.ScreenIds

/**
 * Покажет пользователю пользовательское соглашение
 * Либо изменения, если обновилась версия пользовательского соглашения
 */
class PrivacyPolicyPresenter(private val context: Context) : MainMenuView {
    var listener: MainMenuView.MenuListener? = null
    private lateinit var view: PrivacyPolicyView
    @Inject
    lateinit var analyticsProvider: AnalyticsManager
    @Inject
    lateinit var policyInfoRepository: TaxiCompanyProvider
    @Inject
    lateinit var authProvider: AuthManager
    /**
     * Starts as UNKNOWN; until setStatus changes it, openMenu shows nothing and the title is an
     * empty string.
     */
    var state: UpdateState = UpdateState.UNKNOWN

    override fun setMenuListener(menuListener: MainMenuView.MenuListener) {
        listener = menuListener
    }

    override fun setStatus(state: UpdateState) {
        this.state = state
    }

    init {
        injectDependencies()
    }

    /**
     * The version is stored before onDismiss, so the record exists by the time the listener
     * reacts; with no listener set, only the store happens.
     */
    private fun createAcceptAction(): () -> Unit {
        return {
            authProvider.storeVersion()
            listener?.onDismiss()
        }
    }

    /**
     * When no policy info is available, an empty Spanned is returned so the view still gets
     * non-null text.
     */
    private fun getPolicyText(): Spanned {
        val data = TaxiCompanyProvider.getInstance().getPolicyInfo()
        data ?: return HtmlCompat.fromHtml("", HtmlCompat.FROM_HTML_MODE_LEGACY)
        return HtmlCompat.fromHtml(data, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Only CURRENT and UPDATED have titles; UNKNOWN and any other state give an empty title.
     */
    private fun getTitleText(): String {
        return when (state) {
            UpdateState.CURRENT -> context.getString(R.string.activity_privacy_policy_title)
            UpdateState.UPDATED -> context.getString(R.string.privacy_policy_changes)
            else -> ""
        }
    }

    override fun setView(view: PrivacyPolicyView) {
        this.view = view
    }

    override fun injectDependencies() {
        TaxophoneApplication.instance.appComponent.injectPrivacyPolicyPresenter(this)
    }

    override fun showLoading() {

    }

    override fun hideLoading() {

    }

    override fun setupTopBar(topBarView: TopBarView, backAction: Action?) {
        view.showTopBar(topBarView, backAction, getTitleText(), isShown())
    }

    override fun openMenu() {
        when (state) {
            UpdateState.CURRENT -> view.showText(getPolicyText())
            UpdateState.UPDATED -> view.showTextWithAction(getPolicyText(), createAcceptAction())
            else -> { }
        }
    }

    override fun openScreen(activity: AppCompatActivity, clazz: Class<*>) {
        analyticsProvider.setCurrentScreen(activity, ScreenIds.PRIVACY_POLICY, clazz, Bundle())
    }

    /**
     * Passed to the view as the back-button flag, so back is hidden only in UPDATED and shown for
     * CURRENT and UNKNOWN.
     */
    override fun isShown(): Boolean {
        return state != UpdateState.UPDATED
    }

}
