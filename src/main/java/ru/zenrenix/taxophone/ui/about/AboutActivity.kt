/*
 * Shows an about screen by reusing the activity_tariffs layout. onCreate binds views, injects a
 * presenter and a view, mounts that view in the container and hands it to the presenter, then
 * calls render. The activity is the presenter's error listener and the top bar's back action. Each
 * resume reports a screen view to analytics.
 */
package ru.zenrenix.taxophone.ui.about

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.about.AboutContract
import app.about.AboutPresenter
import app.base.Action
import app.base.BaseScreenActivity
import app.di.ProfileModule
import app.ui.injection.AboutActivityFactory
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import screens.ScreenIds

class AboutActivity : BaseScreenActivity(), Action, AboutPresenter.Listener {

    companion object {

        @JvmStatic
        fun start(context: Context?) {
            // Marked @JvmStatic so Java callers can call AboutActivity.start directly; it only
            // delegates to launch.
            launch(context)
        }

        /**
         * A null context is tolerated: no intent is built and nothing is started.
         */
        fun launch(context: Context?) {
            // The elvis return leaves launch on a null context, so from here on context is
            // non-null and the next safe call always starts the activity.
            val intent = Intent(context ?: return, AboutActivity::class.java)
            context?.startActivity(intent)
        }
    }

    //<editor-fold desc="LIFE_CYCLE">
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tariffs)

        // Views are bound and dependencies injected first because the lines below read the
        // lateinit topBarView, container, view and presenter, which throw if read unset.
        bindViews()
        injectDependencies()

        view.configureTopBar(topBarView, this)

        // The injected AboutContract must also be an Android View, or this cast throws
        // ClassCastException.
        attachView(container.id, view as View)
        presenter.attachView(view)
        presenter.clearImageCache()
        // The listener is set before render, so an error the presenter reports during render has a
        // target in showError.
        presenter.setListener(this)
        presenter.logAboutOpen()
        presenter.render()
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Tracking here rather than in onCreate reports the screen again each time it returns to
        // the foreground, always with an empty Bundle.
        openScreen()
    }

    @Inject
    lateinit var presenter: AboutPresenter

    @Inject
    lateinit var view: AboutContract

    private var screenRoot: ConstraintLayout? = null
    lateinit var topBarView : TopBarView
    lateinit var container : ViewGroup

    private fun bindViews() {
        screenRoot = findViewById(R.id.screen_root)
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    private fun openScreen() {
        presenter.analytics.trackScreen(this, ScreenIds.ABOUT, AboutActivity::class.java, Bundle())
    }

    fun injectDependencies() {
        AboutActivityFactory.builder()
            .profileModule(ProfileModule(this))
            .build()
            .inject(this)
    }

    override fun showError(it: Int) {
        showMessageView(screenRoot, it, false)
    }

    override fun call() {
        // This is the Action given to configureTopBar, so the top bar's button behaves like the
        // system back button.
        onBackPressed()
    }
}
