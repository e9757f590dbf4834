/*
 * Hosts the settings screen by attaching a MainMenuView to the content container and binding it to
 * the top bar. A MainMenuPresenter is then given the view and this activity as its callback before
 * start(). On create, a background load of group info runs through VtmSelector; success stops the
 * presenter and failures are only logged. Each resume stops the presenter, shows loading and
 * records the screen with analytics, and each pause hides loading.
 */
package ru.zenrenix.taxophone.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.base.Action
import app.base.BaseScreenActivity
import app.di.RideModule
import app.ui.injection.SettingsActivityFactory
import javax.inject.Inject
import app.menu.MainMenuPresenter
import app.menu.MainMenuView
import tellato.VtmSelector
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import screens.ScreenIds

class SettingsActivity : BaseScreenActivity(), Action,
        MainMenuPresenter.MainMenuCallback {

    @Inject
    lateinit var presenter: MainMenuPresenter

    @Inject
    lateinit var view: MainMenuView

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    /**
     * Nullable, unlike the other views, and passed as is to showMessageView.
     */
    var screenRoot: ConstraintLayout? = null

    /**
     * Holds the group info subscription, which is disposed in onDestroy and also from its own
     * success handler.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        initViews()
        injectDependencies()

        // The top bar is bound before the view is attached and before the presenter receives it.
        view.bindTopBar(topBarView, this)

        attachView(container.id, view as View)
        subscribeData()
        presenter.setView(view)
        presenter.setCallback(this)
        presenter.start()
    }

    override fun onPause() {
        presenter.hideLoading()
        super.onPause()
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the first one after onCreate, so the presenter is
        // stopped right after start() before loading is shown again.
        presenter.stop()
        presenter.showLoading()
        launchNextScreen()
    }

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        screenRoot = findViewById(R.id.screen_root)
    }

    fun injectDependencies() {
        SettingsActivityFactory.builder()
                .rideModule(RideModule(this))
                .build()
                .inject(this)
    }

    override fun onValueSelected(value: Int) {
        showMessageView(screenRoot, value, false)
    }

    override fun call() {
        onBackPressed()
    }

    override fun onBackPressed() {
        // When a restart is pending (the app's system settings were opened from here), back clears
        // it and restarts the app through onAuthFinished. Otherwise back is the default.
        if (presenter.vtmSelector.isTrackingEnabled()) {
            presenter.vtmSelector.trackCityListOpened()
            onAuthFinished()
        } else {
            super.onBackPressed()
        }
    }

    private fun launchNextScreen() {
        // Only reports SETTINGS as the current analytics screen, with an empty extras bundle.
        presenter.analytics.setCurrentScreen(this,
                ScreenIds.SETTINGS,
                SettingsActivity::class.java,
                Bundle())
    }

    // Loads the data in the background; the subscription disposes itself once it completes
    private fun subscribeData() {
        disposable = VtmSelector.getInstance().loadGroupInfo(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    disposable?.dispose()
                    presenter.stop()
                }, { error: Throwable ->
                    presenter.logger.logException(error)
                })
    }

    companion object {

        @JvmStatic
        fun start(context: Context?) {
            // A null context returns early, so nothing starts; past this point context is
            // non-null.
            val intent = Intent(context ?: return, SettingsActivity::class.java)
            context?.startActivity(intent)
        }

    }

}
