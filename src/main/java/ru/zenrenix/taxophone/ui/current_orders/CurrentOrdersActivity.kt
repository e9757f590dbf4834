/*
 * Hosts the current-orders screen: it inflates the layout, injects the presenter and view, puts
 * the view into the container and has the presenter select a tab and show data. `launch` writes
 * two intent extras, "class_name" and "display_type", and the activity reads them back: the first
 * decides where back navigation goes and the second picks the tab. Presenter listener callbacks
 * open other screens. The connectivity receiver is registered only between onResume and onPause.
 */
package ru.zenrenix.taxophone.ui.current_orders

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import screens.ScreenIds
import app.base.Action
import app.base.BaseScreenActivity
import app.di.FareModule
import app.ui.injection.CurrentOrdersComponent
import javax.inject.Inject
import orders.CurrentOrdersPresenter
import orders.CurrentOrdersTab
import orders.CurrentOrdersView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class CurrentOrdersActivity : BaseScreenActivity(), Action, CurrentOrdersPresenter.Listener {

    // region Fields

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    @Inject
    lateinit var presenter: CurrentOrdersPresenter

    @Inject
    lateinit var view: CurrentOrdersView

    /**
     * Simple class name of the launching context, read once in onCreate. It is null when the
     * intent has no extras, and back navigation then takes the no-finish branch.
     */
    private var className: String? = null

    // endregion

    private fun getClassName(): String? {
        // Returns null when either the intent or its extras are missing, so callers must handle a
        // null name.
        return if (intent != null && intent.extras != null) {
            intent.extras!!.getString("class_name")
        } else null
    }

    private fun backToBundlesOrMain() {
        // A stored order bundle means the user came from bundle status, so transport is re-enabled
        // before going back there. Without a bundle the user goes to the main screen.
        if (presenter.spTransport.getOrderBundle() != null) {
            presenter.spTransport.setDisabled(false)
            BundlesStatusActivity.launch(this)
        } else {
            MainActivity.startMainActivity(this)
        }
    }

    private fun backToCrewOrMain() {
        val createdOrder = presenter.orders.activeOrder
        // Only an active order whose state is non-null and not "finished" returns to crew
        // selection. For example, state "finished" or a null state goes to the main screen.
        // Transport is disabled and the order is flagged as opened from the list before the crew
        // screen starts.
        if (createdOrder != null && createdOrder.state != null && createdOrder.state != "finished") {
            presenter.spTransport.setDisabled(true)
            presenter.orders.setOpenedFromList(true)
            SelectCrewActivity.start(this, null)
        } else {
            MainActivity.startMainActivity(this)
        }
    }

    // region Methods

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    /**
     * Injects the `presenter` and `view` lateinit fields, with FareModule bound to this activity;
     * both are unusable before this call.
     */
    fun initDI() {
        CurrentOrdersComponent.builder()
            .fareModule(FareModule(this))
            .build().inject(this)
    }

    private fun setCurrentScreen() {
        presenter.analytics.setCurrentScreen(
            this,
            ScreenIds.CURRENT_ORDERS,
            CurrentOrdersActivity::class.java,
            Bundle()
        )
    }

    /**
     * Turns the "display_type" ordinal back into a tab. Only ORDERS and BUNDLES are matched and
     * any other value falls back to ORDERS. A missing key reads as 0 from getInt.
     */
    private val displayParam: CurrentOrdersTab
        get() {
            if (intent != null && intent.extras != null) {
                val displayType = intent.extras!!.getInt("display_type")
                if (displayType == CurrentOrdersTab.ORDERS.ordinal) return CurrentOrdersTab.ORDERS
                if (displayType == CurrentOrdersTab.BUNDLES.ordinal) return CurrentOrdersTab.BUNDLES
            }
            return CurrentOrdersTab.ORDERS
        }

    // endregion

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before bindViews can find views. The views and injection must
        // both exist before setupTopBar uses them.
        setContentView(R.layout.activity_tariffs)
        bindViews()
        initDI()

        className = getClassName()
        view.setupTopBar(topBarView, this, presenter.title)

        // The injected view is cast to View and placed into the container by its id.
        attachView(container.id, view as View)

        presenter.setListener(this)
        // The tab from the launch extra is selected before data is shown.
        presenter.selectTab(displayParam)
        presenter.showData(view)
        presenter.stop()
        presenter.showLoading()
    }

    override fun onDestroy() {
        // Pairs with showLoading in onCreate so the loading indicator is not left up after
        // destroy.
        presenter.hideLoading()
        super.onDestroy()
    }

    override fun onFinish() {
        finish()
    }

    override fun onPause() {
        unregisterConnectivityReceiver()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        setCurrentScreen()
        registerConnectivityReceiver()
    }

    // endregion

    // region Overrides

    override fun isActive(): Boolean {
        // The screen counts as active only when the base check passes and the presenter's order
        // list is non-null and non-empty.
        val orders = presenter.orders.orders
        return super.isActive() && !orders.isNullOrEmpty()
    }

    override fun call() {
        onBackPressed()
    }

    override fun onRetry() {
        SelectCrewActivity.start(this, null)
    }

    public override fun onBackPressed() {
        // With a known caller the matching route runs and this activity finishes. For example,
        // "SelectCrewActivity" goes through backToCrewOrMain and then finish(). A null or empty
        // name opens the main screen and leaves this activity unfinished.
        if (!TextUtils.isEmpty(className)) {
            when (className) {
                "JaldaToBundleStatusActivity" -> backToBundlesOrMain()
                "InitialActivity", "MainActivity" -> MainActivity.startMainActivity(this)
                "SelectCrewActivity" -> backToCrewOrMain()
                else -> MainActivity.startMainActivity(this)
            }
            finish()
        } else {
            MainActivity.startMainActivity(this)
        }
    }

    // endregion

    // region Callbacks

    override fun onOffline() {
        // The failure dialog is shown only while the network is still not ready.
        if (!isNetworkReady) {
            showPaymentFailureDialog()
        }
    }

    override fun onOnline() {
        // On reconnect the error dialog is dismissed and the presenter is reset, which reloads
        // state.
        if (isNetworkReady) {
            dismissErrorDialog()
            presenter.reset()
        }
    }

    override fun onDataChanged() {
        BundlesStatusActivity.launch(this)
    }

    override fun onLoadSucceeded() {
        FinishOrderActivity.start(this)
    }

    override fun onLoadStarted() = MainActivity.startMainActivity(this)

    override fun onLoadFailed(e: Throwable): Boolean {
        // Returns the negation of handleError's result to the presenter.
        return !handleError(e)
    }

    // endregion

    companion object {

        @JvmStatic
        fun launch(context: Context?, displayType: CurrentOrdersTab) {
            context?.let {
                val intent = Intent(it, CurrentOrdersActivity::class.java).apply {
                    putExtra("class_name", it.javaClass.simpleName)
                    putExtra("display_type", displayType.ordinal)
                }
                it.startActivity(intent)
            }
        }
    }
}
