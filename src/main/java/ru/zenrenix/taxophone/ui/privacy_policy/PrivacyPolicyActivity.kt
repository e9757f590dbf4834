/*
 * Hosts a privacy policy screen by putting an injected PrivacyPolicyView into the shared layout's
 * content container and letting an injected MainMenuView presenter drive it. The presenter gets
 * the mode from the launching intent, then runs the top bar, the menu and the loading indicator,
 * and reports back through the menu listener. Back is honoured only while the presenter reports it
 * is shown. Dismissal opens the main activity and finishes this one.
 */
package ru.zenrenix.taxophone.ui.privacy_policy

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.base.Action
import app.base.BaseScreenActivity
import app.di.ChatStateModule
import app.ui.injection.PrivacyPolicyActivityFactory
import javax.inject.Inject
import app.mainmenu.MainMenuView
import app.mainmenu.PrivacyPolicyView
import app.mainmenu.UpdateState
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class PrivacyPolicyActivity : BaseScreenActivity(), Action, MainMenuView.MenuListener {

    @Inject
    lateinit var presenter: MainMenuView

    @Inject
    lateinit var view: PrivacyPolicyView

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    // The "mode" extra: 1 shows the updated policy, anything else the current one
    private fun readMode(): UpdateState {
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                return when (extras.getInt("mode")) {
                    0 -> UpdateState.CURRENT
                    1 -> UpdateState.UPDATED
                    else -> UpdateState.CURRENT
                }
            }
        }
        return UpdateState.CURRENT
    }

    /**
     * Back presses are swallowed while the presenter is not shown. The system back key and the top
     * bar action, which goes through call(), both end up here.
     */
    override fun onBackPressed() {
        if (presenter.isShown()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        // initViews must run first, because attachView reads container's id and setupTopBar takes
        // topBarView, and both are lateinit and unset until then.
        initViews()
        injectDependencies()

        attachView(container.id, view as View)
        // For example, start(activity, 1) yields UPDATED here, while 0, 5 or a missing extra all
        // yield CURRENT.
        presenter.setStatus(readMode())
        presenter.setMenuListener(this)
        presenter.setView(view)
        presenter.setupTopBar(topBarView, this)
        presenter.openMenu()
        presenter.showLoading()
    }

    override fun onDestroy() {
        presenter.hideLoading()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        presenter.openScreen(this, PrivacyPolicyActivity::class.java)
        showProgressDialog(false, null)
    }

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    override fun call() {
        onBackPressed()
    }

    override fun onDismiss() {
        MainActivity.startMainActivity(this)
        finish()
    }

    fun injectDependencies() {
        PrivacyPolicyActivityFactory.builder()
                .chatStateModule(ChatStateModule(this))
                .build()
                .inject(this)
    }

    companion object {

        @JvmStatic
        fun start(activity: Activity, mode: Int) {
            val intent = Intent(activity, PrivacyPolicyActivity::class.java)
            intent.putExtra("mode", mode)
            activity.startActivity(intent)
        }

    }

}
