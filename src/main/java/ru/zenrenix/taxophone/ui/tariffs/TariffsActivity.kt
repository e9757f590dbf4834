/*
 * Runs the tariffs screen. The generated factory, built with a `SupportModule`, injects a
 * `BradaDexContract` presenter and a `TariffsViewContract` view. `onCreate` sets up the top bar,
 * places the view in the content container and registers this activity as the message listener. It
 * then calls the presenter's `onStart` and `loadContent`. The presenter sends messages as ids,
 * which are shown on the screen root. `onDestroy` stops the presenter, and each resume reports the
 * screen to analytics.
 */
package ru.zenrenix.taxophone.ui.tariffs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.base.Action
import app.base.BaseScreenActivity
import app.di.SupportModule
import app.ui.injection.TariffsActivityFactory
import screens.ScreenIds
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import tariffs.BradaDexContract
import tariffs.TariffsViewContract

class TariffsActivity : BaseScreenActivity(), Action,
    BradaDexContract.MessageListener {

    lateinit var presenter: BradaDexContract
    lateinit var view: TariffsViewContract

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    var screenRoot: ConstraintLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tariffs)
        initViews()
        injectDependencies()

        // The top bar receives this activity as its `Action`, so its control leads to `call()` and
        // then `onBackPressed`.
        view.configureTopBar(topBarView, this)
        attachView(container.id, view as View)
        presenter.attachView(view)
        presenter.setMessageListener(this)

        // The view and the message listener are attached first, so anything these calls produce
        // has somewhere to go.
        presenter.onStart()
        presenter.loadContent()
    }

    override fun onDestroy() {
        // This pairs with the `onStart` call in `onCreate`, so the presenter stays active from
        // creation until destruction, not only while the screen is visible.
        presenter.onStop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        setCurrentScreen()
    }

    override fun call() {
        onBackPressed()
    }

    override fun onMessage(messageId: Int) {
        showMessageView(screenRoot, messageId, false)
    }

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        screenRoot = findViewById(R.id.screen_root)
    }

    private fun setCurrentScreen() {
        presenter.getAnalytics()
            .setCurrentScreen(this, ScreenIds.TARIFFS, TariffsActivity::class.java, Bundle())
    }

    fun injectDependencies() {
        TariffsActivityFactory.builder()
            .setModule(SupportModule(this))
            .build()
            .inject(this)
    }

    companion object {
        @JvmStatic
        fun start(packageContext: Context?) {
            // No extras are added, so the screen always opens the same way.
            val intent = Intent(packageContext, TariffsActivity::class.java)
            packageContext?.startActivity(intent)
        }
    }
}
