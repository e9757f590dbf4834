/*
 * Hosts a card-adding screen that callers start for a result with request code 421 and an optional
 * "auth_path" extra. The window is marked secure before any content is set. onCreate passes the
 * auth path to the presenter, wires the view, navigation listener and top bar, then shows the menu
 * and loading state. The presenter reports navigation through onBack, which opens a non-cancelable
 * CardAuthDialog, and onClose, which finishes with RESULT_OK. A connectivity receiver is active
 * only between onResume and onPause.
 */
package ru.zenrenix.taxophone.ui.add_card

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import app.base.Action
import app.base.BaseScreenActivity
import app.di.CallModule
import app.mainmenu2.ActionButtonView
import app.mainmenu2.MainScreenView
import app.ui.injection.AddCardActivityFactory
import dialogs.CardAuthDialog
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class AddCardActivity : BaseScreenActivity(), Action, MainScreenView.NavigationListener {

    companion object {

        @JvmStatic
        fun start(activity: Activity, path: String?) {
            launch(activity, path)
        }

        fun launch(activity: Activity, path: String? = null) {
            val intent = Intent(activity, AddCardActivity::class.java)
            // A null path is stored as a null extra, so authPath later reads null. The caller
            // receives the outcome in onActivityResult under request code 421.
            intent.putExtra("auth_path", path)
            activity.startActivityForResult(intent, 421)
        }
    }

    private fun setSecureFlag() {
        // Value and mask are both FLAG_SECURE, so only that flag is set and other window flags
        // stay as they were. This blocks screenshots and display on non-secure screens.
        window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    @Inject
    lateinit var view: ActionButtonView

    @Inject
    lateinit var presenter: MainScreenView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSecureFlag()
        setContentView(R.layout.activity_tariffs)

        bindViews()
        injectDependencies()

        attachView(container.id, view as View)
        presenter.showMessage(authPath)
        presenter.setView(view)
        presenter.setNavigationListener(this)
        presenter.setTopBar(topBarView, this)
        presenter.showMenu()
        presenter.showLoading()
    }

    private val authPath: String?
        get() {
            // Read from the launching intent on each access. This is null when the intent has no
            // extras or no "auth_path" key.
            val extras = this.intent.extras
            return extras?.getString("auth_path")
        }

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    override fun onDestroy() {
        presenter.hideLoading()
        super.onDestroy()
    }

    override fun onPause() {
        // Paired with the registration in onResume: unregistered before super.onPause, registered
        // after super.onResume.
        unregisterConnectivityReceiver()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.openScreen(this, AddCardActivity::class.java)
        registerConnectivityReceiver()
    }

    fun injectDependencies() {
        AddCardActivityFactory.builder()
            .setModule(CallModule(this))
            .build()
            .inject(this)
    }

    override fun onFinish() {
        onBackPressed()
    }

    override fun onBack() {
        val dialog = CardAuthDialog()
        // Back presses and outside touches cannot dismiss the dialog, so it closes only through
        // its own controls, which report to the listener from getSlideState.
        dialog.isCancelable = false
        dialog.setListener(presenter.getSlideState())
        dialog.show(supportFragmentManager, "CARD_AUTH_DIALOG_TAG")
    }

    override fun onClose() {
        // An empty Intent gives the caller RESULT_OK with no extras.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onBackPressed() {
        // If the menu is open, back finishes with RESULT_OK. Otherwise, if the presenter is
        // visible, it refreshes, and the default back closes the screen with the default
        // RESULT_CANCELED. If neither holds, the press is ignored.
        if (presenter.isMenuOpen()) {
            onClose()
        } else if (presenter.isVisible()) {
            presenter.refreshScreen()
            super.onBackPressed()
        }
    }

    override fun call() {
        onBackPressed()
    }

}
