/*
 * Shows the balance detail screen for a payment type chosen by the launch intent. onCreate injects
 * the view and presenter, mounts the view, sets the payment type read from the intent, then has
 * the presenter show data, show loading and refresh. An analytics event is logged once per
 * creation and the screen is tracked on every resume. Leaving the cashless or bonus variant opens
 * MainActivity before the normal back navigation.
 */
package ru.zenrenix.taxophone.ui.balance_detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.balance.BalanceDetailPresenter
import app.balance.BalanceDetailPresenter.PaymentType
import app.balance.BalanceDetailView
import app.base.Action
import app.base.BaseScreenActivity
import app.di.DispatchModule
import app.ui.injection.BalanceDetailActivityFactory
import screens.ScreenIds
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * Реализация экрана баланса.
 */
class BalanceDetailActivity : BaseScreenActivity(), Action {

    lateinit var presenter: BalanceDetailPresenter
    lateinit var view: BalanceDetailView

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initViews expects standard_top_bar and content_container in this layout.
        setContentView(R.layout.activity_user_info)

        initViews()
        injectDependencies()
        view.setupTopBar(topBarView, this)
        attachView(container.id, view as View)
        // The payment type is set before showData and refresh are called.
        presenter.setPaymentType(readLaunchType())
        presenter.showData(view)
        presenter.showLoading()
        presenter.refresh()

        // Logged once per creation, unlike openBalanceScreen, which repeats on each resume.
        trackScreenOpen()
    }

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    private fun trackScreenOpen() {
        // The event carries only its name; the bundle stays empty.
        val trackKey = "on_balance_detail_open"
        val trackData = Bundle()
        presenter.analytics.logEvent(trackKey, trackData)
    }

    override fun onDestroy() {
        // Loading is hidden before the activity is torn down.
        presenter.hideLoading()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        openBalanceScreen()
    }

    override fun call() {
        onBackPressed()
    }

    override fun onBackPressed() {
        // CASHLESS and BONUS open MainActivity first; USUAL simply goes back.
        if (presenter.getPaymentType() == PaymentType.CASHLESS || presenter.getPaymentType() == PaymentType.BONUS) {
            MainActivity.startMainActivity(this)
        }
        super.onBackPressed()
    }

    private fun openBalanceScreen() {
        presenter.analytics.trackScreen(
            this,
            ScreenIds.BALANCE_DETAIL,
            BalanceDetailActivity::class.java,
            Bundle()
        )
    }

    private fun readLaunchType() : PaymentType {
        intent?.extras?.apply {
            // getInt returns 0 for a missing key, so an absent extra maps to USUAL; an unlisted
            // value such as 5 falls through to the default below.
            when(getInt(LAUNCH_TYPE_ARG)) {
                0 -> return PaymentType.USUAL
                1 -> { return PaymentType.CASHLESS }
                2 -> { return PaymentType.BONUS }
            }
        }
        // Also reached when the intent has no extras.
        return PaymentType.USUAL
    }

    fun injectDependencies() {
        BalanceDetailActivityFactory.builder()
            .dispatchModule(DispatchModule(this))
            .build()
            .inject(this)
    }

    companion object {
        const val LAUNCH_TYPE_ARG = "launch_type"

        @JvmStatic
        fun start(context: Context?, paymentType: Int = 0) {
            val intent = Intent(context ?: return, BalanceDetailActivity::class.java)
            intent.putExtra(LAUNCH_TYPE_ARG, paymentType)
            context?.startActivity(intent)
        }
    }
}
