/*
 * Hosts the order-history flow: the injected presenter drives which screen is shown, and the
 * injected feedback view renders it inside the content container. onCreate reads a start-mode flag
 * from the launch intent, finds views, injects dependencies, attaches the view and configures the
 * presenter, in that order. The presenter calls back through the OrdersHistoryView methods to open
 * screens, show dialogs or toggle the progress overlay. Back presses map the presenter's current
 * screen state to a parent state and then refresh. A static callback stored by launch is run and
 * cleared whenever the screen is left.
 */
package ru.zenrenix.taxophone.ui.orders_history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import dialogs.ConfirmDialog

import app.base.Action
import app.base.BaseScreenActivity

import orders.history.dialog.FiscalOptionsDialogFragment
import orders.history.dialog.OrderHistoryOptionsDialog

import app.ui.injection.OrdersHistoryActivityFactory

import javax.inject.Inject

import app.di.RouteModule

import ordershistory.OrderFeedbackView
import ordershistory.OrdersHistoryPresenter2
import ordershistory.OrdersHistoryScreen

import screens.ScreenIds

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class OrdersHistoryActivity : BaseScreenActivity(), Action, OrdersHistoryPresenter2.OrdersHistoryView {
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var feedbackBackground: View
    lateinit var feedbackSendBar: ProgressBar
    lateinit var feedbackSendTitle: TextView
    lateinit var feedbackSendMsg: TextView
    lateinit var topBarShadowView: View
    @Inject
    lateinit var presenter: OrdersHistoryPresenter2
    @Inject
    lateinit var view: OrderFeedbackView

    /**
     * Set once in onCreate. It picks the first screen, the back-navigation table and whether
     * onDestroy tears down the presenter.
     */
    private var startMode: Boolean = false

    /**
     * Returns false when there are no extras, and getBoolean also yields false when the key is
     * absent.
     */
    private fun readStartMode(): Boolean {
        intent?.extras?.let {
            return it.getBoolean("START_MODE")
        }
        return false
    }

    /**
     * Narrows BaseActivity.ActionCallback so launch can accept it and store it in the static
     * finishCallback.
     */
    interface FinishCallback : BaseActivity.ActionCallback {
        override fun run()
    }

    /**
     * Must run after setContentView, because the lookups search the activity_orders_history
     * layout. It must also run before attachView, which reads container.id.
     */
    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        feedbackBackground = findViewById(R.id.statistics_feedback_send_background)
        feedbackSendBar = findViewById(R.id.statistics_feedback_send_progress)
        feedbackSendTitle = findViewById(R.id.statistics_feedback_send_title)
        feedbackSendMsg = findViewById(R.id.statistics_feedback_send_msg)
        topBarShadowView = findViewById(R.id.orders_history_top_bar_info_back)
    }

    /**
     * Sends a screen-view event with an empty bundle. It is called from onResume, so each return
     * to the screen is tracked again.
     */
    private fun openHistoryScreen() {
        presenter.provideAnalytics().trackScreen(
            this,
            ScreenIds.ORDERS_HISTORY,
            OrdersHistoryActivity::class.java,
            Bundle()
        )
    }

    override fun getAnchorView(): View? = topBarShadowView

    /**
     * A null callback stays null. A non-null lambda is wrapped in an ActionCallback for
     * MediaViewerActivity.
     */
    override fun openMediaViewer(url: String?, disableFullscreen: Boolean, callback: (() -> Unit)?) {
        MediaViewerActivity.start(this@OrdersHistoryActivity, callback?.let { BaseActivity.ActionCallback { it() } }, url)
    }

    /**
     * The pending callback runs and is cleared before MainActivity starts, so it fires at most
     * once.
     */
    override fun openOrderScreen() {
        finishCallback?.run()
        finishCallback = null
        MainActivity.startMainActivity(this)
        finish()
    }

    override fun returnToOrderScreen() {
        finishCallback?.run()
        finishCallback = null
        finish()
    }

    /**
     * A null item shows nothing. Option picks go to the presenter's orders adapter.
     */
    override fun showOrderMenu(item: OrdersHistoryItem?) {
        item?.let {
            OrderHistoryOptionsDialog().apply {
                setItem(it)
                setListener(presenter.getOrdersAdapter())
            }
                .show(supportFragmentManager, "ORDER_HISTORY_OPTIONS_DIALOG_TAG")
        }
    }

    /**
     * A null item shows nothing. The listener is passed on as given, even when null.
     */
    override fun showFiscalOperations(item: OrdersHistoryItem?, listener: FiscalOptionsDialogFragment.OptionListener?) {
        item?.let {
            FiscalOptionsDialogFragment(listener, it).show(supportFragmentManager, "ORDER_HISTORY_FISCAL_OPERATIONS_DIALOG_TAG")
        }
    }

    /**
     * Hides all four overlay parts. Texts are left as they are because showProgress sets them
     * again.
     */
    override fun hideProgress() {
        feedbackBackground.visibility = View.GONE
        feedbackSendBar.visibility = View.GONE
        feedbackSendTitle.visibility = View.GONE
        feedbackSendMsg.visibility = View.GONE
    }

    /**
     * Titles are set before the parts become visible, so the overlay never shows stale text.
     */
    override fun showProgress() {
        feedbackBackground.visibility = View.VISIBLE
        feedbackSendTitle.setText(R.string.feedback_send_title)
        feedbackSendMsg.setText(R.string.feedback_send_msg)
        feedbackSendBar.visibility = View.VISIBLE
        feedbackSendTitle.visibility = View.VISIBLE
        feedbackSendMsg.visibility = View.VISIBLE
    }

    /**
     * Retry calls presenter.onStart(). The dialog is not cancelable, so the user must choose retry
     * or dismiss.
     */
    override fun showFeedbackError() {
        ConfirmDialog.AlertDialogBuilder(this).setTitle(R.string.dialog_about_unable_to_cancel_order_title).setMessage(R.string.feedback_send_failure_msg).setPositiveButton(R.string.chat_msg_send_error_repeat, { presenter.onStart() }).setNegativeButton(R.string.app_error_dialog_btn, null).setCancelable(false).show(ConfirmDialog.AlertDialogBuilder.defaultConfig())
    }

    /**
     * Toolbar actions use the same navigation table as the hardware back key.
     */
    override fun call() {
        onBackPressed()
    }

    /**
     * For example, outside start mode ORDER_COMMENT becomes ORDER_FEEDBACK, and the refresh at the
     * end applies it. Branches that leave the screen or let the presenter handle the press return
     * before that refresh.
     */
    override fun onBackPressed() {
        if (startMode) {
            // Opened straight on an order: every nested screen returns to its details, anything else leaves
            when (presenter.getScreenState()) {
                OrdersHistoryScreen.ORDER_TRACK,
                OrdersHistoryScreen.ORDER_FEEDBACK,
                OrdersHistoryScreen.ORDER_CHAT_MAP,
                OrdersHistoryScreen.ORDER_COMMENT,
                OrdersHistoryScreen.ORDER_CHAT -> {
                    presenter.setDisplayType(OrdersHistoryScreen.ORDER_DETAIL)
                }
                else -> {
                    // The activity finishes first, then the stored callback is notified and
                    // cleared.
                    super.onBackPressed()
                    finishCallback?.run()
                    finishCallback = null
                    return Unit
                }
            }
        } else {
            when (presenter.getScreenState()) {
                OrdersHistoryScreen.ORDER_TRACK,
                OrdersHistoryScreen.ORDER_CHAT -> {
                    presenter.setDisplayType(OrdersHistoryScreen.ORDER_DETAIL)
                }
                // Leaving feedback reloads the orders after the state change, and returns early so
                // presenter.refresh() is not called a second time below.
                OrdersHistoryScreen.ORDER_FEEDBACK -> {
                    presenter.setDisplayType(OrdersHistoryScreen.ORDER_DETAIL)
                    presenter.refresh()
                    presenter.loadOrders()
                    return Unit
                }
                OrdersHistoryScreen.ORDER_CHAT_MAP -> {
                    // The chat map steps back to the chat, not to the details.
                    presenter.setDisplayType(OrdersHistoryScreen.ORDER_CHAT)
                }
                OrdersHistoryScreen.ORDER_COMMENT -> {
                    presenter.setDisplayType(OrdersHistoryScreen.ORDER_FEEDBACK)
                }
                OrdersHistoryScreen.ORDERS_LIST -> {
                    super.onBackPressed()
                    finishCallback?.run()
                    finishCallback = null
                    return Unit
                }
                OrdersHistoryScreen.ORDER_DETAIL -> {
                    // When the presenter shows the history list over the details, the presenter
                    // handles back itself and nothing is refreshed here.
                    if (presenter.isHistoryListShown()) {
                        presenter.onBackPressed()
                        return Unit
                    }
                    presenter.setDisplayType(OrdersHistoryScreen.ORDERS_LIST)
                }
                else -> return Unit
            }
        }
        // Applies the display type chosen above.
        presenter.refresh()
    }

    /**
     * Shows the dialog only when the base class still reports no network.
     */
    override fun onOffline() {
        if (!isNetworkReady) {
            showPaymentFailureDialog()
        }
    }

    /**
     * Dismisses the error only once the base class reports the network ready.
     */
    override fun onOnline() {
        if (isNetworkReady) {
            dismissErrorDialog()
        }
    }

    /**
     * Waits 500 ms on the main looper before showing the keyboard for the given view.
     */
    override fun onShowKeyboard(keyboardView: View) {
        Handler(Looper.getMainLooper()).postDelayed(Runnable { showKeyboard(keyboardView) }, 500L)
    }

    override fun onHideKeyboard(keyboardView: View) {
        hideKeyboard(keyboardView)
    }

    /**
     * The positive button opens the comment screen and refreshes. Unlike the feedback error, this
     * dialog can be cancelled.
     */
    override fun showCommentRequired() {
        ConfirmDialog.AlertDialogBuilder(this).setTitle(R.string.dialog_alert_title).setMessage(R.string.negative_feedback_comment_dialog_msg).setPositiveButton(R.string.set_comment, {
            presenter.setDisplayType(OrdersHistoryScreen.ORDER_COMMENT)
            presenter.refresh()
        }).setNegativeButton(R.string.app_error_dialog_btn, null).setCancelable(true).show(ConfirmDialog.AlertDialogBuilder.defaultConfig())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders_history)
        startMode = readStartMode()
        initViews()
        injectDependencies()
        // The injected OrderFeedbackView must also be an Android View, or this cast throws.
        attachView(container.id, view as View)
        presenter.setListener(this)
        // Refreshing is switched on only when the screen opens straight on an order.
        presenter.setRefreshing(startMode)
        presenter.setDisplayType(
            if (startMode) {
                OrdersHistoryScreen.ORDER_DETAIL
            } else {
                OrdersHistoryScreen.ORDERS_LIST
            }
        )
        presenter.setView(view)
        presenter.setupTopBar(topBarView, this)
        // onResume and then onViewCreated are called only after the view, listener and top bar are
        // set.
        presenter.onResume()
        presenter.onViewCreated()
    }

    fun injectDependencies() {
        OrdersHistoryActivityFactory.builder().setModule(RouteModule(this@OrdersHistoryActivity)).build().injectMembers(this)
    }

    /**
     * In start mode the presenter teardown and the Glide memory clearing are skipped.
     */
    override fun onDestroy() {
        if (!startMode) {
            presenter.onDestroy()
            com.bumptech.glide.Glide.get(this).clearMemory()
        }
        super.onDestroy()
    }

    /**
     * The connectivity receiver is registered here and unregistered in onPause, so it is only
     * active while the screen is in front.
     */
    override fun onResume() {
        super.onResume()
        openHistoryScreen()
        registerConnectivityReceiver()
    }

    override fun onPause() {
        unregisterConnectivityReceiver()
        super.onPause()
    }

    companion object {
        // Notified once when the screen is left, then cleared
        private var finishCallback: FinishCallback? = null

        /**
         * A null context does nothing and leaves the stored callback unchanged. Otherwise the
         * callback is stored before the activity starts, and it replaces any earlier callback.
         */
        @JvmStatic
        fun launch(context: Context?, startMode: Boolean, callback: FinishCallback?) {
            if (context != null) {
                val intent = Intent(context, OrdersHistoryActivity::class.java)
                intent.putExtra("START_MODE", startMode)
                finishCallback = callback
                context.startActivity(intent)
            }
        }
    }
}
