/*
 * Runs the sharing screen. `start()` stores an optional close callback in the companion object and
 * passes the chosen `StartMode` to the new activity as its ordinal in an intent extra. `onCreate`
 * finds the views, has the generated factory inject the presenter and view, attaches the view to
 * the container, and then links the presenter to that view and to this activity as its listener
 * before giving it the start mode. Each resume asks the presenter to share, shows loading and
 * reports the screen to analytics. Results come back through `onShared` as a snackbar, and
 * `onDestroy` runs the stored close callback and then clears it.
 */
package ru.zenrenix.taxophone.ui.sharing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.base.Action
import app.base.BaseScreenActivity
import app.di.PaymentMethodModule
import app.ui.injection.SharingActivityFactory
import screens.ScreenIds
import app.referral.SharingPresenter
import app.referral.SharingView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.base.BaseActivity

class SharingActivity :
    BaseScreenActivity(), Action, SharingPresenter.Listener {

    lateinit var presenter: SharingPresenter
    lateinit var view: SharingView

    lateinit var closeImageView: ImageView
    lateinit var container: ViewGroup
    var screenRoot: ConstraintLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sharing)
        initViews()
        // `presenter` and `view` are lateinit fields set by `inject`, so this call must come
        // before any line below that touches them.
        injectDependencies()

        // The icon receives this activity as its `Action`, so tapping it reaches `call()` and then
        // `onBackPressed`.
        view.setIcon(closeImageView, this)
        attachView(container.id, view as View)
        presenter.setView(view)
        presenter.setCallback(this)

        presenter.setStartMode(parseStartMode())
    }

    override fun onStop() {
        presenter.onStart()
        super.onStop()
    }

    override fun onPause() {
        presenter.hideLoading()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.share()
        presenter.showLoading()

        setCurrentScreen()
    }

    override fun onDestroy() {
        // `closeCallback` lives in the companion object, so every instance shares it. Clearing it
        // after one run stops a later `onDestroy` from running it again unless `start()` sets it
        // anew.
        closeCallback?.run()
        closeCallback = null
        super.onDestroy()
    }

    override fun call() {
        onBackPressed()
    }

    override fun onShared(message: String) {
        showSnackbar(screenRoot, message, false)
    }

    private fun parseStartMode(): StartMode {
        // If there are no extras, the subject is null, no branch matches and the result is
        // `UNKNOWN`. `getInt` returns 0 for a missing key, so a bundle without `start_mode` maps
        // to `ORDER_FINISH`. A value of 2 gives `PUSH`, and 3 or any other number gives `UNKNOWN`.
        when (intent?.extras?.getInt("start_mode")) {
            StartMode.ORDER_FINISH.ordinal -> return StartMode.ORDER_FINISH
            StartMode.MENU.ordinal -> return StartMode.MENU
            StartMode.PUSH.ordinal -> return StartMode.PUSH
        }
        return StartMode.UNKNOWN
    }

    private fun initViews() {
        closeImageView = findViewById(R.id.close_screen_img)
        container = findViewById(R.id.content_container)
        screenRoot = findViewById(R.id.screen_root)
    }

    private fun setCurrentScreen() {
        presenter.getAnalyticsManager()
            .setCurrentScreen(this, ScreenIds.SHARING, SharingActivity::class.java, Bundle())
    }

    fun injectDependencies() {
        SharingActivityFactory.builder()
            .paymentMethodModule(PaymentMethodModule(this))
            .build()
            .inject(this)
    }

    /**
     * The ordinals travel through the intent, so `parseStartMode` relies on this order staying the
     * same.
     */
    enum class StartMode {
        ORDER_FINISH,
        MENU,
        PUSH,
        UNKNOWN
    }

    companion object {
        private var closeCallback: BaseActivity.ActionCallback? = null

        @JvmStatic
        fun start(
            packageContext: Context?,
            source: StartMode,
            callback: BaseActivity.ActionCallback?
        ) {
            val intent = Intent(packageContext, SharingActivity::class.java)
            // This is set before `startActivity`, so the new instance finds it when it is
            // destroyed. Passing a null callback replaces any earlier one.
            closeCallback = callback
            intent.putExtra("start_mode", source.ordinal)
            packageContext?.startActivity(intent)
        }
    }
}
