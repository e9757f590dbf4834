/*
 * Hosts the account-deletion flow. onCreate binds views, injects a presenter and view built with a
 * DriverModule, mounts the view, then wires the presenter to this listener, the view and the top
 * bar before calling onStart and showPhoneScreen. The presenter then drives the activity back
 * through the Listener callbacks: showing or hiding the keyboard, toggling the spinner and white
 * overlay, and restarting the app. The keyboard is hidden on stop, and each resume reports a
 * screen view.
 */
package ru.zenrenix.taxophone.ui.account_delete

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import app.base.Action
import app.base.BaseScreenActivity
import app.di.DriverModule
import account.delete.AccountDeletePresenter
import account.delete.AccountDeleteView
import app.ui.injection.AccountDeleteActivityFactory
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import screens.ScreenIds

class AccountDeleteActivity : BaseScreenActivity(), Action, AccountDeletePresenter.Listener {

    @Inject
    lateinit var presenter: AccountDeletePresenter

    @Inject
    lateinit var view: AccountDeleteView

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var whiteFlap: View
    lateinit var loadInProgress: ProgressBar

    companion object {

        fun launch(context: Context?) {
            // A null context makes launch return here without building an intent or starting
            // anything.
            val intent = Intent(context ?: return, AccountDeleteActivity::class.java)
            context?.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_account_delete)
        bindViews()
        injectDependencies()
        // Fails with ClassCastException unless the injected AccountDeleteView is also an Android
        // View.
        attachView(container.id, view as View)
        // The listener is registered before onStart and showPhoneScreen, so keyboard or loading
        // callbacks fired by those calls reach this activity.
        presenter.setViewListener(this)
        presenter.attachView(view)
        presenter.setTopBar(topBarView, this)
        presenter.onStart()
        presenter.showPhoneScreen()
    }

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        whiteFlap = findViewById(R.id.white_flap)
        loadInProgress = findViewById(R.id.load_progress)
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        openScreen()
    }

    override fun onStop() {
        // Hides the keyboard for the view's edit field before super.onStop, so it does not stay
        // open once the screen is no longer visible.
        onHideKeyboard(view.getEditView())
        super.onStop()
    }

    fun injectDependencies() {
        AccountDeleteActivityFactory.builder()
            .driverModule(DriverModule(this))
            .build()
            .inject(this)
    }

    private fun openScreen() {
        presenter.analytics().trackScreen(this, ScreenIds.ACCOUNT_DELETE, AccountDeleteActivity::class.java, Bundle())
    }

    override fun onShowKeyboard(view: View) {
        val activity = this
        // The request is posted to the main looper and runs 500 ms later instead of inside the
        // presenter's call.
        Handler(Looper.getMainLooper()).postDelayed({
            activity.showKeyboard(view)
        }, 500L)
    }

    override fun onHideKeyboard(view: View) {
        hideKeyboard(view)
    }

    override fun onAppRestart() {
        restartApp()
    }

    override fun setLoading(loadingVisible: Boolean, whiteFlapVisible: Boolean) {
        // The two flags are independent: setLoading(true, false) shows the spinner with no
        // overlay. GONE, unlike INVISIBLE, also frees the views' layout space.
        loadInProgress.visibility = if (loadingVisible) View.VISIBLE else View.GONE
        whiteFlap.visibility = if (whiteFlapVisible) View.VISIBLE else View.GONE
    }

    /**
     * The top bar's Action routes to the normal back handling.
     */
    override fun call() {
        onBackPressed()
    }
}
