/*
 * Runs the funds-filling payment screen. One of the static start methods first stores the order
 * mode, an optional callback and a return-to-main flag in companion fields, then launches the
 * activity. onCreate injects the presenter and view, sets up the top bar and progress header,
 * attaches the view, and gives the presenter the view, the order mode and this activity as its
 * listener before loading. The presenter calls back through the listener methods to show messages,
 * pick a card or finish, and activity results pass Google Pay data or an input reset back to it.
 * Leaving by back or onFinish runs the stored callback and clears it.
 */
package ru.zenrenix.taxophone.ui.funds_filling

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.base.Action
import app.format.UrlOpener
import app.funds.filling.PaymentBaseActivity
import app.funds.filling.PaymentFundsView
import app.funds.filling.FundsFillingScreen
import app.di.ParkingModule
import app.ui.injection.FundsFillingComponent
import com.google.android.gms.wallet.PaymentData
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.provider.payment_provider.models.CommonCard
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import screens.ScreenIds

class FundsFillingActivity : PaymentBaseActivity(), Action, PaymentFundsView.FundsFillingListener {

    @Inject
    lateinit var presenter: PaymentFundsView
    @Inject
    lateinit var view: FundsFillingScreen

    /**
     * Nullable and passed to showSnackbar as the anchor for every onMessage.
     */
    private var screenRoot: ConstraintLayout? = null
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var shadow: View
    lateinit var progress: ProgressBar
    lateinit var waitMsg: TextView

    private fun initViews() {
        screenRoot = findViewById(R.id.screen_root)
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        shadow = findViewById(R.id.funds_filling_shadow)
        progress = findViewById(R.id.funds_filling_transfer_progress)
        waitMsg = findViewById(R.id.funds_filling_transfer_progress_msg)
    }

    /**
     * A null intent does nothing. If PaymentData cannot be read, or the parsed token is null or
     * empty, the presenter gets showOrderCreated instead of a payment. Otherwise the card info
     * from the same PaymentData is bound first, and only then is the token paid.
     */
    private fun handlePaymentIntent(data: Intent?) {
        data?.let {
            val paymentData = PaymentData.getFromIntent(data)
            val token = parseToken(paymentData)

            when {
                paymentData == null || token == null || token.isEmpty() -> {
                    presenter.showOrderCreated()
                }
                else -> {
                    presenter.bindGpayCard(parseCardInfo(paymentData))

                    presenter.payWithToken(token)
                }
            }
        }
    }

    override fun onReadyToPayChanged() {
        presenter.finishScreen()
    }

    private fun openFundsFilling() {
        presenter.getAnalytics().setCurrentScreen(this, ScreenIds.FUNDS_FILLING, FundsFillingActivity::class.java, Bundle())
    }

    override fun onMessage(messageRes: Int) {
        showSnackbar(screenRoot, getString(messageRes), false)
    }

    override fun call() {
        onBackPressed()
    }

    /**
     * commonCard must be a CardForGate or null; any other CommonCard throws ClassCastException at
     * this cast.
     */
    override fun onCardSelected(commonCard: CommonCard?) {
        val paymentCard : CardForGate? = commonCard as CardForGate?
        if (paymentCard != null && paymentCard.needToOpenSBOL()) {
            // When the card needs the external authorization flow and has a non-empty
            // authorizationPath, that path is opened as an intent URI and AddCardActivity is
            // skipped. In every other case AddCardActivity opens with the card's path, which is
            // null when no card was given.
            val resolvablePath = paymentCard.authorizationPath
            if (resolvablePath != null && resolvablePath.isNotEmpty()) {
                UrlOpener.openIntentUriIfResolvable(this, resolvablePath, presenter.getLogger())
                return
            }
        }
        AddCardActivity.launch(this, paymentCard?.authorizationPath)
    }

    override fun onErrorMessage(error: String?) {
        // A null or empty error launches AddCardActivity with no argument; any other text is
        // passed on to it.
        if (error == null || error.isEmpty()) {
            AddCardActivity.launch(this)
        } else {
            AddCardActivity.launch(this, error)
        }
    }

    fun initDependencies() {
        val paymentComponent = FundsFillingComponent.builder()
            .setAppComponent(ParkingModule(this))
            .build()
        paymentComponent.inject(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data : Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are handled, and a request code other than the two listed is
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            when(requestCode) {
                // Google Pay payment data
                42 -> {
                    handlePaymentIntent(data)
                }
                421 -> {
                    presenter.clearInput()
                }
            }
        }
    }

    override fun onBackPressed() {
        // The callback runs before the system back handling. It is nulled afterwards because it
        // lives in the companion object and would otherwise run again on a later exit.
        activityCallback?.run()
        if (returnToMain) {
            MainActivity.startMainActivity(this)
        }
        activityCallback = null
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_funds_filling)
        initViews()
        initDependencies()

        view.setupTopBar(topBarView, this)
        view.setupHeader(shadow, progress, waitMsg)

        attachView(container.id, view as View)

        // The presenter receives the view, the order mode and the listener before load, so load
        // already sees them.
        presenter.showData(view)
        presenter.setOrderState(orderMode)
        presenter.setListener(this)

        presenter.load()

        presenter.showLoading()
        presenter.dismiss()
    }

    override fun onDestroy() {
        presenter.hideLoading()
        super.onDestroy()
        // The isSberPayPending check runs after hideLoading and super.onDestroy. If the flag is
        // still set, the input is cleared and the flag is reset.
        if (presenter.getPaymentController().isSberPayPending) {
            presenter.clearInput()
            presenter.getPaymentController().isSberPayPending = false
        }
    }

    override fun onFinish() {
        // returnToMain wins over ORDER_EDIT. For example, startFromMain followed by onFinish opens
        // MainActivity, and only an ORDER_EDIT start without returnToMain opens
        // SelectCrewActivity.
        activityCallback?.run()
        if (returnToMain) {
            MainActivity.startMainActivity(this)
        } else if (orderMode === PaymentFundsView.OrderState.ORDER_EDIT) {
            SelectCrewActivity.start(this, null)
        }
        activityCallback = null

        finish()
    }

    override fun onResume() {
        super.onResume()
        // Coming back to the screen with isSberPayPending set clears the input once and resets the
        // flag. Whichever of onResume or onDestroy sees the flag first does the clearing.
        if (presenter.getPaymentController().isSberPayPending) {
            presenter.clearInput()
            presenter.getPaymentController().isSberPayPending = false
        }
        openFundsFilling()
    }

    override fun onRetry() {
        // A retry is a no-op until the payment controller reports that it is ready.
        if (presenter.getPaymentController().isPaymentReady()) {
            requestPayment()
        }
    }

    companion object {
        /**
         * Companion fields are static, so every instance shares them, and the last start call
         * wins. For example, startFromMain and then startEdit leave returnToMain false and
         * orderMode ORDER_EDIT.
         */
        private var activityCallback: BaseActivity.ActionCallback? = null
        private var orderMode: PaymentFundsView.OrderState? = null
        private var returnToMain = false

        /**
         * Starts a new, not yet created order and does not return to the main screen afterwards.
         */
        @JvmStatic
        fun start(context: Context?, actionCallback: BaseActivity.ActionCallback?) {
            returnToMain = false
            activityCallback = actionCallback
            orderMode = PaymentFundsView.OrderState.UNCREATED_ORDER

            // The fields are set before the null-context check, so even a call with a null context
            // overwrites them.
            val intent = Intent(context ?: return, FundsFillingActivity::class.java)
            context?.startActivity(intent)
        }

        /**
         * Same as start, but for an order that already exists (CREATED_ORDER).
         */
        @JvmStatic
        fun startCreated(context: Context?, actionCallback: BaseActivity.ActionCallback?) {
            returnToMain = false
            activityCallback = actionCallback
            orderMode = PaymentFundsView.OrderState.CREATED_ORDER

            val intent = Intent(context ?: return, FundsFillingActivity::class.java)
            context?.startActivity(intent)
        }

        /**
         * Edit mode: on onFinish without returnToMain, the screen moves on to SelectCrewActivity.
         */
        @JvmStatic
        fun startEdit(context: Context?, actionCallback: BaseActivity.ActionCallback?) {
            returnToMain = false
            activityCallback = actionCallback
            orderMode = PaymentFundsView.OrderState.ORDER_EDIT

            val intent = Intent(context ?: return, FundsFillingActivity::class.java)
            context?.startActivity(intent)
        }

        /**
         * The only start that sets returnToMain, so both back and onFinish open MainActivity.
         */
        @JvmStatic
        fun startFromMain(context: Context?, actionCallback: BaseActivity.ActionCallback?) {
            returnToMain = true
            activityCallback = actionCallback
            orderMode = PaymentFundsView.OrderState.UNCREATED_ORDER

            val intent = Intent(context ?: return, FundsFillingActivity::class.java)
            context?.startActivity(intent)
        }
    }
}
